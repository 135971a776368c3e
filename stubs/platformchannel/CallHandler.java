// Stand-in for the engine's method call handler type.
package platformchannel;

import systemchannels.CallResult;
import systemchannels.ChannelCall;

public interface CallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
