/*
 * Abstract base for the adapter kinds. Two static fields hold the active adapter and the
 * connection type, and these are shared by every subclass. Subclasses provide the name, serial,
 * version and the connect step.
 */
package cn.ixnorex.hhc;

import android.content.Context;

import cn.ixnorex.hhc.AdapterEvent.ConnectionTo;

/*
 * 各类Adapter的父类
 * 实现了getActiveAdapter()，但子类中的 getName() 必须返回一个人可以读的 Adapter 名字，
 * getSn()必需返回一个唯一的序列号，
 * getVer()必需返回Adapter当前的版本号，
 * connect(Context)连接Adapter
 */
public abstract class Adapter {

	/**
	 * Only one active adapter exists for the whole process, whichever subclass it is, and it is
	 * null until setActiveAdapter is first called.
	 */
	static Adapter mActive = null;
	/**
	 * Starts as NULL until setConnectionType is called.
	 */
	static ConnectionTo mConnectionType = ConnectionTo.NULL;

	protected static void setActiveAdapter(Adapter active) {
		mActive = active;
	}

	public static Adapter getActiveAdapter() {
		return mActive;
	}

	public static void setConnectionType(ConnectionTo type) {
		mConnectionType = type;
	}

	public static ConnectionTo getConnectionType() {
		return mConnectionType;
	}

	public abstract String getName();

	public abstract String getSn();

	public abstract String getVer();

	public abstract void connect(Context cxt);
}
