/*
 * Marks whether the launcher runs in a browser as an applet or as a JWS launcher.
 */
package hob.ppp_tunnel_applet;

public enum StartedInEnum {
	Applet, JWS
}
