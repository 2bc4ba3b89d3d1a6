/*
 * Holds one whole loaded dictionary file and the byte offset where each line starts.
 */
package io.github.fenvotix.gboardgloss;

final class DictIndex { byte[] data; int[] offsets; int lineCount; String source; }
