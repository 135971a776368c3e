// Stand-in for the engine's method call: a method and its arguments, or any two values the
// engine keeps together.
package systemchannels;

import java.util.Map;

public final class ChannelCall {
    public Object method;
    public Object arguments;

    public ChannelCall(Object method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }
}
