/*
 * Stand-in for an object of the browser page's JavaScript (see PageWindow):
 * it holds named members that the applet reads and sets through JSObject.
 */
package browser;

import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class PageObject extends JSObject
{
    private final String name;
    private final Map<String, Object> members = new HashMap<String, Object>();

    public PageObject(String name)
    {
        this.name = name;
    }

    public Object call(String methodName, Object[] args)
    {
        return null;
    }

    public Object eval(String s)
    {
        return null;
    }

    public synchronized Object getMember(String member)
    {
        return members.get(member);
    }

    public synchronized void setMember(String member, Object value)
    {
        members.put(member, value);
    }

    public synchronized void removeMember(String member)
    {
        members.remove(member);
    }

    public void setSlot(int index, Object value)
    {
        setMember(String.valueOf(index), value);
    }

    public String toString()
    {
        return "[object " + name + "]";
    }
}
