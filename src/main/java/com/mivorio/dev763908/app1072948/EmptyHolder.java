/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev763908.app1072948;

public final class EmptyHolder {
}
