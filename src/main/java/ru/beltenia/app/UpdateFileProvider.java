/*
 * Declares a FileProvider subclass whose behaviour is all inherited unchanged.
 */
package ru.beltenia.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
