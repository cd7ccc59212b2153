package dac.screens;

/**
 * A screen of the client: StatusBar and the internal frames that G2Client opens. G2Client hands
 * every screen the current connection.
 */
public interface Screen extends DatabaseListener {
}
