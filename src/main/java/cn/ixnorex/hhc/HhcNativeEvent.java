/*
 * Groups the event payloads as nested classes: each carries one state change in public fields set
 * by a package-private constructor, so only code in cn.ixnorex.hhc can create them. Receivers tell
 * events apart by their class, and NoLicense carries no data at all.
 */
package cn.ixnorex.hhc;

public class HhcNativeEvent {
    
    public static class OnlineStateChange {
        public final boolean onlineState;
        
        OnlineStateChange(boolean online) {
            this.onlineState = online;
        }
    }

    public static class BusyStateChange {
        public final boolean busyState;
        
        BusyStateChange(boolean busy) {
            this.busyState = busy;
        }
    }
    
    public static class MitStateChange {
        public final int mitId;
        
        MitStateChange(int id) {
            this.mitId = id;
        }
    }
    
    public static class ScanStateChange {
        public final boolean scanState;
        public final int scanAddress;
        
        /**
         * @param addr 只在scanState为true有效
         */
        ScanStateChange(boolean scanning, int addr) {
            this.scanState = scanning;
            this.scanAddress = addr;
        }
    }
    
    /**
     * Unlike the other events, opened is not final, so any receiver holding the object can change
     * it.
     */
    public static class HartL2ChannelStateChange {
        public boolean opened;

        HartL2ChannelStateChange(boolean channelOpenState) {
            opened = channelOpenState;
        }
    }

    public static class HartL2UdpChannelStateChange {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 1;
        public static final int CONNECTING = 2;
        public static final int CONNECT_REFUSE = 3;
        
        /**
         * one of {@link #DISCONNECTED}, {@link #CONNECTED}, {@link #CONNECTING}, {@link #CONNECT_REFUSE}
         */
        public final int channelState;
        /**
         * only valid when {@code channelState} equals {@link #CONNECT_REFUSE}
         */
        public final int errorCode;
        
        /**
         * errorCode is kept only for CONNECT_REFUSE and is 0 otherwise; for example (CONNECTED, 7)
         * stores errorCode 0, while (CONNECT_REFUSE, 7) stores 7.
         */
        HartL2UdpChannelStateChange(int channelState, int errorCode) {
            this.channelState = channelState;
            if (channelState == CONNECT_REFUSE)
                this.errorCode = errorCode;
            else
                this.errorCode = 0;
        }
    }

    public static class NoLicense { }
}
