/*
 * Declares an empty class with no fields or methods.
 */
package com.welleto.market.download;

public class DownloadHelper {
}
