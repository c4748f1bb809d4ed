/*
 * Ordered list of frames for one command or reply, with a cursor and a retry count for sending and
 * a completeness test for receiving. advance moves the cursor and resets retries, hasNext and
 * wrapIfComplete read the cursor, and clear resets both along with the list. Frames keep insertion
 * order, which joinData and the sequence checks rely on.
 */
package com.solnorix.etcobureader.jlobu.message;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageGroup {
	private ArrayList<MessageBean> list = new ArrayList<MessageBean>();
	private int unusedIndex = 0;
	private int position = 0; //当前位置
	private int retryCount = 0; //当前重试次数
	private int maxRetry = 3; //最多重试次数
	private int maxFrames = 3;

	/**
	 * 前进到下一帧命令
	 *
	 * @return 是否有新的一帧命令
	 */
	public boolean advance() {
		// With 3 frames, advancing from position 2 makes it 3 and returns false; wrapIfComplete
		// then sees position == size and rewinds to 0.
		position++;
		retryCount = 0;

		if (position < size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 当前重试计数+1
	 */
	public void incrementRetry() {
		retryCount++;
	}

	/**
	 * 得到当前重试计数
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * 是否超过最多重试次数
	 */
	public boolean isRetryExhausted() {
		// With maxRetry 3, this becomes true on the third incrementRetry.
		if (retryCount >= maxRetry) {
			return true;
		} else {
			return false;
		}
	}

	// 是否有下一帧命令
	public boolean hasNext() {
		// True while the position is before the last index; an empty list gives false.
		if (position < (size() - 1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 当一套命令结束时, 重置position
	 */
	public boolean wrapIfComplete() {
		if (position == size()) {
			position = 0;
			retryCount = 0; //重置
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取一套帧命令的总个数
	 */
	public int size() {
		return list.size();
	}

	public boolean hasMessages() {
		if (size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将一帧命令的data数据合并成一个总的的data
	 */
	public String joinData() {
		String data = "";
		for (int i = 0; i < size(); i++) {
			// Concatenates data in insertion order, not sorted by sequence number.
			data += list.get(i).getData();
		}
		return data;
	}

	/**
	 * 获取同一命令的序列的所有帧命令的总个数
	 */
	public int getFirstTotal() {
		return Integer.parseInt(list.get(0).getTotal(), 16);
	}

	/**
	 * 取得最后一帧命令的序列号
	 */
	public int getLastSequence() {
		return Integer.parseInt(list.get(size() - 1).getSequence(), 16);
	}

	/**
	 * 重置各类操作变量标识, 并清空帧命令缓冲区
	 */
	public void clear() {
		position = 0;
		retryCount = 0;
		list.clear();
	}

	/**
	 * 判断是否已收到全部帧命令
	 * 1、总个数大于0
	 * 2、第一帧命令的总个数(total)-1 等于最后一帧命令的序列号(sequence)
	 *
	 * @return 满足以上条件, 表示命令已全部入缓存
	 */
	public boolean isComplete() {
		// hasMessages is tested first, so an empty list returns false instead of reaching
		// list.get(0). A first total of 03 with a last sequence of 02 counts as complete.
		if (hasMessages() && ((getFirstTotal() - 1) == getLastSequence())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 输出所有的帧命令
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<MessageBean> it = list.iterator(); it.hasNext(); ) {
			sb.append("[" + it.next() + "] ");
		}
		return sb.toString();
	}

	/**
	 * 添加一帧命令
	 */
	public void add(MessageBean bean) {
		list.add(bean);
	}

	/**
	 * 获取某一帧命令的字符串形式
	 */
	public String getMessageString(int i) {
		return list.get(i).toString();
	}


	public MessageBean getMessage(int i) {
		return list.get(i);
	}

	public int getPosition() {
		return position;
	}
}
