package app.pairing;

/**
 * The guide's answer to a connection port check; ConnectionCallback is the one kind.
 */
public interface PageContainer {
}
