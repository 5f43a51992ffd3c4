package server;

/**
 * One header row of a request to the local asset server; the server keeps only its count.
 */
public final class Header {
}
