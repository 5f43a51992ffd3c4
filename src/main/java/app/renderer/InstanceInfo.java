/*
 * Plain holder pairing an instance code with a label.
 */
package app.renderer;

public final class InstanceInfo
{
	public int code;
	public String label;
}
