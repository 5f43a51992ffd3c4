package server;

import androidx.fragment.app.i_2;

/**
 * Answers a GET for a path on the local asset server: the body bytes in l, or null for not found.
 */
public interface RequestHandler {
    i_2 respond(String path);
}
