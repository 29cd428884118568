package cn.zenrevik.music.extend;

import android.os.HandlerThread;

/**
 * 带有自己 Looper 的命名工作线程, 创建即启动
 */
public class Worker extends HandlerThread {

	public Worker(String name) {
		super(name);
		start();
	}
}
