/*
 * Defines a scanner that reports the adapters it finds to a Listener and follows the screen's
 * resume and pause.
 */
package cn.ixnorex.hhc;

import java.util.List;

/*
 * 该接口定义了Adapter扫描器的一些接口，
 * scan()用于扫描适配器，
 * Listener用于返回扫描结果，
 * onResume和onPause随界面生命周期调用
 */
public interface AdapterScanner {

	public void scan();

	public interface Listener {
		/**
		 * The list may be empty when nothing is found.
		 */
		public void onScanFinish(List<? extends Adapter> adapters);
	}

	public void onResume();

	public void onPause();
}
