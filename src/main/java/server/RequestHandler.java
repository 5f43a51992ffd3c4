/*
 * Single-method contract the local asset server uses to look up a response body by path.
 */
package server;

import androidx.fragment.app.MultiRoleHolder;

/**
 * Answers a GET for a path on the local asset server: the body bytes in l, or null for not found.
 */
public interface RequestHandler {
    MultiRoleHolder respond(String path);
}
