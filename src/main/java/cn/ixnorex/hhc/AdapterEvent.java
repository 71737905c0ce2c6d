/*
 * Groups small immutable event holders and enums for adapter state: Wi-Fi link, OTG/HART line
 * stage, connection kind, server/host link flags, version change, device readings, hotspot start
 * and the result of joining a hotspot. Several constructors are package-private, so only code in
 * this package can build those events.
 */
package cn.ixnorex.hhc;

/**
 * 一些适配器事件的封装实体
 */
public final class AdapterEvent {

	public enum WifiConnection {
		CONNECTED, DISCONNECTED
	}

	// HART线路状态
	public enum OtgRemoteConnectionState {
		OTG_REMOTE_DISCONNECTED, // 数据线未连接
		/**
		 * The constants run in the order of the connection stages, from no cable up to a peer
		 * device answering.
		 */
		OTG_REMOTE_CONNECTING, // 数据线已经连接，尝试连接中
		OTG_REMOTE_CONNECTED_SERVER, // 与适配器服务器连接中，等待是否有设备响应
		OTG_REMOTE_CONNECTED_PEER// 远程线路已连接，远程设备存在
	}

	// 连接方式
	public enum ConnectionTo {
		NULL, LOCAL, REMOTE, USB, BLE
	}

	static final class ConnectionStateUpdate {
		public final boolean mConnectedWithServer;
		public final boolean mConnectedWithHost;

		ConnectionStateUpdate(boolean withServer, boolean withHost) {
			mConnectedWithServer = withServer;
			mConnectedWithHost = withHost;
		}
	}

	final public static class NewVersion {
		public final String mOldVersion;
		public final String mNewVersion;

		public NewVersion(String ver, String newVer) {
			mOldVersion = ver;
			mNewVersion = newVer;
		}
	}

	public static class DeviceStateUpdate {
		public final int mBatteryLevel;
		public final boolean mResistorState;
		public final boolean mPowerSwitchState;
		public final boolean mPowerOutputState;
		public final boolean mSupportLoopCurrent;
		public final int mLoopCurrent;

		public DeviceStateUpdate(int batteryLevel, boolean rState,
				boolean pSwitch, boolean pOutput, boolean lcSupport,
				int loopCurrent) {
			mBatteryLevel = batteryLevel;
			mResistorState = rState;
			mPowerSwitchState = pSwitch;
			mPowerOutputState = pOutput;
			mSupportLoopCurrent = lcSupport;
			mLoopCurrent = loopCurrent;
		}
	}

	public static final class HotSpotState {
		public final boolean started;

		HotSpotState(boolean started) {
			this.started = started;
		}
	}
	
	public static final class ConnectToHotspot {
		public final String adapterIp;
		/**
		 * This is the only field in these holders that is not final, so it can still be changed
		 * after construction.
		 */
		public boolean connected = false;
		/**
		 * The no-argument form means the hotspot was not joined, and the IP is null.
		 */
		ConnectToHotspot() {
			connected = false;
			adapterIp = null;
		}
		/**
		 * Passing an IP marks the event as connected.
		 */
		ConnectToHotspot(String ip) {
			connected = true;
			adapterIp = ip;
		}
	}
}
