/*
 * An empty FileProvider subclass; all behaviour comes from the androidx FileProvider.
 */
package com.dallalia.project.util;

import androidx.core.content.FileProvider;

public class GameFileProvider extends FileProvider {
}
