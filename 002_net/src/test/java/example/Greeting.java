/*
 * A class of the example's original code base (see RewrittenApplet): the
 * applet loads it through the gateway, from the code base it was served from.
 */
package example;

public class Greeting
{
    public String toString()
    {
        return "Greeting from " + getClass().getProtectionDomain().getCodeSource().getLocation();
    }
}
