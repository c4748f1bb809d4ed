/*
 * Drives a Bluetooth LE reader through the GattManager singleton: it finds or reconnects to a
 * device, then sends card commands and reads back the answers. Each command method claims the busy
 * flag and sets shared static fields such as commandStage, commandType and
 * GattManager.pendingData. It then starts a GattManager step and busy-waits until scanResult
 * leaves 0, or until the 5000 ms timeout sets it to 3. The answer is taken from the static
 * response and responseReceived fields, which this class reads but does not fill in. connectDevice
 * comes before the command methods, and the scan callbacks and the handler feed progress back
 * through deviceFound, connectState and GattManager.
 */
package com.solnorix.etcobureader.jlobu.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solnorix.etcobureader.jlobu.gatt.GattManager;
import com.solnorix.etcobureader.jlobu.reader.ReaderResponseHandler;
import com.solnorix.etcobureader.jlobu.util.AddressStore;
import com.solnorix.etcobureader.jlobu.util.BluetoothScanner;
import com.solnorix.etcobureader.jlobu.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

public class ObuManager
{
	/**
	 * Outcome of the current command wait. Each loop sets it to 0 before waiting and stops once it
	 * is non-zero. A value of 1 counts as answered, and the loop itself sets 3 on timeout. It is
	 * volatile so the spinning thread sees writes made by other threads.
	 */
	public static volatile int scanResult = 0;
	/**
	 * Stays 0 while connectDevice polls, 1 means connected, and 2 (set by handler message 2) is
	 * reported as device not found. Anything else after the 15 s poll is reported as a timeout.
	 */
	public static int connectState = 0;
	public static int connecting = 0;
	/**
	 * Checked first among the name prefixes that connectScanCallback accepts, before "juli" and
	 * "JL".
	 */
	public static String namePrefix = "JULI";
	public static String commandType = "";
	public static String lastCommand = "";
	/**
	 * Stage tag set before each GattManager step: 0 on connect, 1 for card APDUs, 2 for resetCard
	 * and 3 for getSerialNumber.
	 */
	public static int commandStage = 0;
	public static boolean responseReceived = false;
	public static String response = "";

	/**
	 * Counts timeouts in sendApduCommand; it is cleared by a 9000 answer and on every second
	 * timeout.
	 */
	private int retryCount;
	private Context context = null;
	private BluetoothDevice bluetoothDevice = null;
	private BluetoothGatt gatt = null;

	/**
	 * Milliseconds each busy-wait loop allows before it sets scanResult to 3.
	 */
	private int timeout = 5000;

	private long startTime = 0;

	private boolean connected = false;
	/**
	 * Set only through claimBusy and cleared by each command method when it finishes, so only one
	 * card operation runs at a time.
	 */
	private volatile boolean busy = false;
	/**
	 * 0 makes scanCallback keep every named device; any other value keeps only names starting with
	 * JL or JY.
	 */
	public int scanMode = 0;

	private List<ScannedDevice> scannedDevices = new ArrayList<ScannedDevice>();

	private ObuManager instance = null;

	/**
	 * Used when no address is saved. The first named device whose name starts with namePrefix,
	 * "juli" or "JL" stops the scan, becomes GattManager's device and sets deviceFound, which
	 * connectDevice checks after its 3 s sleep.
	 */
	private BluetoothAdapter.LeScanCallback connectScanCallback = new BluetoothAdapter.LeScanCallback()
	{

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord)
		{
			if (device.getName() != null)
			{
				Log.e("test",
						"JL接口已找到设备， deviceTmp.getName()=" + device.getName());

				if (device.getName().startsWith(namePrefix))
				{
					BluetoothScanner.stopScan(connectScanCallback);
					GattManager.getInstance().setDevice(device);
					deviceFound = 1;
				} else if (device.getName().startsWith("juli"))
				{
					BluetoothScanner.stopScan(connectScanCallback);
					GattManager.getInstance().setDevice(device);
					deviceFound = 1;
				} else if (device.getName().startsWith("JL"))
				{
					BluetoothScanner.stopScan(connectScanCallback);
					GattManager.getInstance().setDevice(device);
					deviceFound = 1;
				}
			}

		}
	};

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates this object. Message 1 comes from linkScanCallback and runs connect step (1, 2).
	 * Message 2 sets connectState to 2, which connectDevice reports as not found.
	 */
	public Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			Log.e("tag", "handleMessage");
			switch (msg.what)
			{
			case 1:
				Log.e("tag", "1111111111111111111111");
				GattManager.getInstance().runConnectStep(1, 2);
				break;
			case 2:
				Log.e("tag", "22222222222222222222");
				connectState = 2;
				GattManager.getInstance().runConnectStep(1, 99);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Looks for the exact device GattManager already holds. On a match it stops the scan and posts
	 * message 1, so the connect step runs on the handler's thread.
	 */
	public BluetoothAdapter.LeScanCallback linkScanCallback = new BluetoothAdapter.LeScanCallback()
	{

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord)
		{
			if (device.getName() != null)
			{
				Log.e("test",
						"连接设备 : deviceTmp.getName() = " + device.getName());
				if (device.equals(GattManager.getInstance().device))
				{
					BluetoothScanner.stopScan(linkScanCallback);
					GattManager.getInstance().setDevice(device);
					deviceFound = 1;
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Builds scannedDevices for a listing scan and ignores unnamed devices. An entry equal to the
	 * device only gets its rssi refreshed, so repeated advertisements add no duplicates.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
	{

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord)
		{
			if (device.getName() != null)
			{
				Log.e("test",
						"JL接口已找到设备，连接 : device.getName() = " + device.getName());
				if (scanMode == 0)
				{

					boolean added = false;

					for (ScannedDevice d : scannedDevices)
					{
						if (d.equals(device))
						{
							added = true;
							d.setRssi(rssi);
							break;
						}
					}

					if (!added)
					{
						scannedDevices.add(new ScannedDevice(device, device
								.getName(), device.getAddress(), rssi));
					}
				} else
				{
					if (device.getName().startsWith("JL")
							|| device.getName().startsWith("JY"))
					{
						boolean added = false;

						for (ScannedDevice d : scannedDevices)
						{
							if (d.equals(device))
							{
								added = true;
								d.setRssi(rssi);
								break;
							}
						}

						if (!added)
						{
							scannedDevices.add(new ScannedDevice(device, device
									.getName(), device.getAddress(), rssi));
						}
					}
				}
			}
		}
	};

	private ObuManager()
	{
		Log.d("test", "JL接口OBUManager()");
	}

	/**
	 * Attaches the context to GattManager and asks BluetoothScanner to enable Bluetooth.
	 * connectDevice and hasDeviceAddress need this context to read the saved address.
	 */
	public ObuManager(Context context)
	{
		Log.e("test", "JL接口OBUManager()-jar包版本V1.1.6.4");
		if (this.context == null)
		{
			this.context = context;
			GattManager.getInstance().attach(this.context);
			BluetoothScanner.enableBluetooth();
		}
	}

	int deviceFound = 0;
	private int waitTime = 15000;

	/**
	 * If GattManager already has a connect request, it sets connectState to 1, runs step (1, 8)
	 * and reports success. Otherwise it uses the saved address when there is one, or else scans 3
	 * s for a name-prefix match. It then polls connectState every 500 ms for up to 15 s, which is
	 * 30 polls.
	 */
	public ServiceStatus2 connectDevice()
	{
		Log.e("test", "JL接口connectDevice()");
		startTime = System.currentTimeMillis();
		ServiceStatus2 status = new ServiceStatus2();
		commandStage = 0;
		if (!GattManager.getInstance().connectRequested)
		{
			ObuManager.connecting = 1;
			if (hasDeviceAddress())
			{

				Log.i("test", "address=" + AddressStore.getSavedAddress(context));
				// Releases the previous GATT before pointing GattManager at the saved address,
				// then starts the connect at step 0.
				GattManager.getInstance().release();
				GattManager.getInstance().setDevice(
						BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
								AddressStore.getSavedAddress(context)));
				GattManager.getInstance().runConnectStep(1, 0);
			} else
			{
				deviceFound = 0;
				GattManager.getInstance().closeGatt();
				BluetoothScanner.startScan(connectScanCallback);
				try
				{
					// Blocks the caller for the whole scan window; connectScanCallback may stop
					// the scan early, but the sleep still lasts 3 s.
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e)
				{
				}
				if (deviceFound == 0)
				{
					BluetoothScanner.stopScan(connectScanCallback);
					status.setServiceCode(-1);
					status.setServiceInfo("未找到设备！");
					return status;
				} else
				{
					GattManager.getInstance().runConnectStep(1, 2);
				}
			}
			// 等待连接结果，最多15秒
			connectState = 0;
			waitTime = 0;
			// Ends when connectState becomes non-zero, or when waitTime reaches exactly 15000
			// after thirty 500 ms steps.
			while (connectState == 0)
			{
				try
				{
					if (waitTime == 15000)
					{
						waitTime = 0;
						break;
					}
					Thread.sleep(500);
					waitTime += 500;
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}

		} else
		{
			connectState = 1;
			GattManager.getInstance().runConnectStep(1, 8);
		}
		Log.e("test", "while end  " + connectState);
		boolean connected = connectState == 1;
		if (connected)
		{
			status.setServiceCode(0);
			status.setServiceInfo("连接成功");

		} else
		{
			status.setServiceCode(-1);
			// Clears the request flag on failure so the next call takes the full connect path, not
			// the already-requested branch.
			GattManager.getInstance().connectRequested = false;
			if (connectState == 2)
			{
				status.setServiceInfo("未找到设备！");
			} else
				status.setServiceInfo("连接超时");
		}
		// Clears data buffered by the reader handler so later commands start without leftovers
		// from connecting.
		ReaderResponseHandler.receivedData = "";
		return status;
	}

	/**
	 * Sends the fixed command 0012000000 as a stage 2 business step and waits up to timeout ms;
	 * the outcome is only logged. A failure to start the step is rethrown as a
	 * NullPointerException, whose message sendApduCommand returns.
	 */
	public void resetCard() throws Exception
	{
		Log.i("test", "是否为新协议=" + GattManager.newProtocol);
		try
		{
			GattManager.cmdResult = null;
			commandStage = 2;
			lastCommand = "0012000000";
			GattManager.getInstance().runBusinessStep(1, 0);
			GattManager.busyFlag = 1;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new NullPointerException("选1001异常:" + e.getMessage());
		}
		scanResult = 0;
		GattManager.resultCode = 0;
		startTime = System.currentTimeMillis();
		// 忙等待应答，超时后置为3
		while (scanResult == 0)
		{
			if (System.currentTimeMillis() - startTime > timeout)
			{
				scanResult = 3;
			}

		}
		Log.e("test", "while end  " + scanResult);
		Log.e("test", "JL接口接收到数据：" + response);
	}

	/**
	 * Runs three phases in order: select 1001, verify the PIN, then read records one by one, each
	 * with the same send-and-wait pattern. Any failure becomes an exception whose message goes
	 * into ret with code -1. Code 1 means a 6A83 answer ended the reading, and records read before
	 * it stay in cardTransInfo.
	 */
	public ServiceStatus2 readTransactionRecords(String pinCode, int maxNumber,
			List<CardRecord> cardTransInfo)
	{
		ServiceStatus2 ret = null;
		if (!claimBusy())
		{
			ret = new ServiceStatus2();
			ret.setServiceCode(-1);
			ret.setServiceInfo("已有业务正在进行中");
		} else
		{
			Log.e("test", "JL接口readCardTransactionRecord() maxNumber=" + maxNumber);
			ret = new ServiceStatus2();
			commandType = "A001";
			try
			{
				try
				{
					commandStage = 1;
					GattManager.pendingData = "010700A40000021001";
					GattManager.getInstance().runResultStep(1, 0);
				} catch (Exception e)
				{
					e.printStackTrace();
					throw new NullPointerException("选1001异常:" + e.getMessage());
				}
				scanResult = 0;
				GattManager.resultCode = 0;
				startTime = System.currentTimeMillis();
				while (scanResult == 0)
				{
					if (System.currentTimeMillis() - startTime > timeout)
					{
						scanResult = 3;
					}
				}
				Log.e("test", "while end  " + scanResult);

				// Each phase checks in the same order: a timeout (scanResult not 1), then no card
				// response, then a status other than 9000.
				if (scanResult != 1)
				{
					throw new NullPointerException("\ufffd?001目录超时");
				}
				if (!responseReceived)
				{
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + response);
				if (!response.endsWith("9000"))
				{
					throw new NullPointerException("\ufffd?001目录失败");
				}

				// 验证PIN

				try
				{
					commandStage = 1;
					// The length byte is half the hex string's length, so pinCode "123456" gives
					// 3. The outer frame then prefixes 01 and the byte length of the whole APDU.
					String pinCommand = "00200000"
							+ HexUtils.intToHex(pinCode.length() / 2, 2) + pinCode;
					GattManager.pendingData = "01" + HexUtils.intToHex(pinCommand.length() / 2, 2)
							+ pinCommand;
					GattManager.getInstance().runResultStep(1, 0);
				} catch (Exception e)
				{
					e.printStackTrace();
					throw new NullPointerException("验证PIN异常:" + e.getMessage());
				}
				scanResult = 0;
				GattManager.resultCode = 1;
				startTime = System.currentTimeMillis();
				while (scanResult == 0)
				{
					if (System.currentTimeMillis() - startTime > timeout)
					{
						scanResult = 3;
					}
				}
				Log.e("test", "while end  " + scanResult);

				if (scanResult != 1)
				{
					throw new NullPointerException("验证PIN连接超时");
				}
				if (!responseReceived)
				{
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + response);
				if (!response.endsWith("9000"))
				{
					throw new NullPointerException("验证PIN失败");
				}

				// 读交易文件
				int recordNumber = 0;
				boolean nullFlag = false;
				// At most 50 records are requested, one read-record APDU for each index i starting
				// at 1.
				if (maxNumber > 50)
				{
					maxNumber = 50;
				}
				for (int i = 1; i <= maxNumber; i++)
				{
					try
					{
						commandStage = 1;
						GattManager.pendingData = "0105" + "00B2"
								+ HexUtils.intToHex(i, 2)
								+ "C417";
						GattManager.getInstance().runResultStep(1, 0);
					} catch (Exception e)
					{
						e.printStackTrace();
						throw new NullPointerException("读交易文件异常"
								+ e.getMessage());
					}
					scanResult = 0;
					GattManager.resultCode = 1;
					startTime = System.currentTimeMillis();
					while (scanResult == 0)
					{
						if (System.currentTimeMillis() - startTime > timeout)
						{
							scanResult = 3;
						}
					}
					Log.e("test", "while end  " + scanResult);

					if (scanResult != 1)
					{
						throw new NullPointerException("读交易文件连接超时");
					}
					if (!responseReceived)
					{
						throw new NullPointerException("请将卡片放好");
					}
					Log.e("test", "JL接口接收到数据：" + response);
					if (!response.endsWith("9000"))
					{
						// 6A83表示记录不存在
						if (response.endsWith("6A83"))
						{
							nullFlag = true;
							break;
						}
						throw new NullPointerException("读交易文件失败！");
					}

					// Drops the first two hex characters and the trailing four-character status
					// before slicing the fixed-offset fields.
					String file0018 = response.substring(2,
							response.length() - 4);
					Log.e("test", "file0018=" + file0018);
					CardRecord cti = new CardRecord();
					cti.setRecordNumber(file0018.substring(0, 4));
					if (i == 1)
					{
						// The first record's leading four hex digits set where reading stops. A
						// value of 0003 with maxNumber 10 ends the loop after i = 3.
						recordNumber = Integer.parseInt(
								file0018.substring(0, 4), 16);
					}

					int amount = 0;
					try
					{
						amount = Integer.parseInt(file0018.substring(4, 10),
								16);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					// Stored as the raw six hex digits, while the following field is stored in
					// decimal.
					cti.setOverdraftLimit(file0018.substring(4, 10));
					int cardBalance = 0;
					try
					{
						// Eight hex digits above 7FFFFFFF overflow int. The parse then fails and
						// the amount is stored as 0.
						cardBalance = Integer.parseInt(
								file0018.substring(10, 18), 16);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					cti.setAmount(String.valueOf(cardBalance));
					cti.setTransactionType(file0018.substring(18, 20));
					cti.setTerminalNumber(file0018.substring(20, 32));
					cti.setTransactionDate(file0018.substring(32, 40));
					cti.setTransactionTime(file0018.substring(40, 46));
					
					cardTransInfo.add(cti);
					if (i == recordNumber && i < maxNumber)
					{
						break;
					}
				}
				
				ret.setServiceCode(0);
				ret.setServiceInfo("读卡交易信息成功");
				if (nullFlag)
				{
					ret.setServiceCode(1);
					ret.setMessage("没有交易记录");
				}

			} catch (Exception e)
			{
				ret.setServiceCode(-1);
				ret.setMessage(e.getMessage());
			}
			// Released on every path after the claim, failures included, because the catch above
			// takes all exceptions.
			busy = false;
		}
		return ret;
	}

	public boolean hasDeviceAddress()
	{
		return !AddressStore.getSavedAddress(context).isEmpty();
	}

	/**
	 * Synchronized so the check and the set happen as one step; two callers cannot both get true.
	 */
	private synchronized boolean claimBusy()
	{
		if (busy)
		{
			return false;
		}
		busy = true;
		return true;
	}

	/**
	 * Takes an even-length hex APDU and wraps it as 01, its byte length, then the APDU. When the
	 * answer ends in 9000, it returns the answer without its first two hex characters. Errors come
	 * back as the returned string, not as an exception: the busy, empty or odd-length texts, a
	 * timeout text, or the four-character status of a failed answer.
	 */
	public String sendApduCommand(String apdu)
	{
		String ret = null;
		if (!claimBusy())
		{
			ret = "OBU_ERROR_已有业务进行中";
		} else if (apdu.isEmpty())
		{
			ret = "OBU_ERROR_指令内容为空";
			busy = false;
		} else if ((apdu.length() % 2) != 0)
		{
			ret = "OBU_ERROR_指令长度不正确";
			busy = false;
		} else
		{
			commandType = "A001";
			try
			{
				try
				{
					commandStage = 1;
					// For an apdu of 10 hex characters the length value is 5.
					GattManager.pendingData = "01" + HexUtils.intToHex(apdu.length() / 2, 2) + apdu;

					GattManager.getInstance().runResultStep(1, 0);
				} catch (Exception e)
				{
					e.printStackTrace();
					throw new NullPointerException("OBU_ERROR_卡片指令异常:"
							+ e.getMessage());
				}
				scanResult = 0;
				GattManager.resultCode = 1;
				startTime = System.currentTimeMillis();
				while (scanResult == 0)
				{
					if (System.currentTimeMillis() - startTime > timeout)
					{
						scanResult = 3;
						Log.e("test", "while end  System.currentTimeMillis() - this.startTime > (long) this.TIME_OUT");
					}
				}
				Log.e("test", "while end  " + scanResult);

				if (scanResult != 1)
				{
					// Consecutive timeouts alternate. Odd ones reset the card and return the
					// timeout error. Even ones reset the counter and the card, then return the
					// timeout error as well.
					retryCount++;
					if (retryCount != 2)
					{
						resetCard();
						throw new NullPointerException("OBU_ERROR_卡片指令超时!");
					} else
					{
						retryCount = 0;
						resetCard();
						throw new NullPointerException("OBU_ERROR_卡片指令超时!");
					}
				}
				if (!responseReceived)
				{
					throw new NullPointerException(
							"OBU_ERROR_未读取到您的卡片,请确保卡片放置正确!");
				}
				Log.e("test", "JL接口接收到的数据" + response);
				if (response.endsWith("9000"))
				{
					ret = response.substring(2);
					retryCount = 0;
				} else
				{
					int length = response.length();
					// The last four hex characters are the card status, and the catch below turns
					// them into the method's result.
					throw new NullPointerException(response.substring(length - 4, length));
				}
			} catch (Exception e)
			{
				ret = e.getMessage();
			}
			busy = false;
		}

		return ret;
	}

	/**
	 * Clears connectRequested even when disconnect throws, so the next connectDevice runs the full
	 * connect path.
	 */
	public ServiceStatus2 disconnectDevice()
	{
		Log.e("test", "JL接口disconnectDevice()");
		ServiceStatus2 ret = new ServiceStatus2();
		try
		{
			GattManager.getInstance().disconnect();
			ret.setServiceCode(0);
			ret.setServiceInfo("断开成功");
		} catch (Exception e)
		{
			ret.setServiceCode(-1);
			ret.setServiceInfo("断开失败");
		}
		GattManager.getInstance().connectRequested = false;
		return ret;

	}

	/**
	 * If another operation holds the busy flag, it returns code 0 with a fixed message and sends
	 * nothing.
	 */
	public ServiceStatus2 getSerialNumber()
	{
		Log.e("test", "JL接口getSerialNumber()");
		ServiceStatus2 ret = new ServiceStatus2();
		if (!claimBusy())
		{
			ret.setServiceCode(0);
			ret.setMessage("握手成功");
		} else
		{
			commandType = "A3";
			commandStage = 3;
			lastCommand = "";
			try
			{
				try
				{
					GattManager.getInstance().runBusinessStep(1, 0);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				scanResult = 0;
				GattManager.resultCode = 1;
				startTime = System.currentTimeMillis();
				while (scanResult == 0)
				{

					if (System.currentTimeMillis() - startTime > timeout)
					{
						scanResult = 3;
					}
				}
				Log.e("test", "while end  " + scanResult);

				if (scanResult != 1)
				{
					throw new NullPointerException("操作超时");
				}
				if (!responseReceived)
				{
					throw new NullPointerException("获取表面号失败");
				}
				Log.e("test", "JL接口接收到的数据" + response);
				response = response.substring(2);
				StringBuffer retValue = new StringBuffer();
				// 首字节为长度，跳过其后的数据及两字节
				int len = Integer.parseInt(response.substring(0, 2), 16) * 2;
				len += 4;
				retValue.append(HexUtils.formatSerialNumber(response.substring(len)));
				ret.setServiceCode(0);
				ret.setMessage(retValue.toString());
			} catch (Exception e)
			{
				e.printStackTrace();
				ret.setServiceCode(-1);
			}
			busy = false;
		}
		return ret;
	}

	/**
	 * Reports GattManager's connected flag as it stands.
	 */
	public boolean isReady()
	{
		return GattManager.getInstance().connected;
	}
}
