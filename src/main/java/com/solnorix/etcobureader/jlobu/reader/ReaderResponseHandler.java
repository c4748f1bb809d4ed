/*
 * Parses hex-string replies from the reader. A reply whose second byte is "00" has its header
 * stripped (two bytes, or three under GattManager.newProtocol), is checked for repeats and length,
 * then stored in ObuManager.response before business step (1, 3) runs. An all-F reply disconnects;
 * any other reply runs step (1, 8) and sets the response to "FFFF".
 */
package com.solnorix.etcobureader.jlobu.reader;

import android.util.Log;

import com.solnorix.etcobureader.jlobu.gatt.GattManager;
import com.solnorix.etcobureader.jlobu.service.CardInformation;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.jlobu.util.LogUtil;

/**
 * Proccessor of reader's responses.
 *
 */
public class ReaderResponseHandler {
	private static final String TAG =  ReaderResponseHandler.class.getSimpleName();
	private static ReaderResponseHandler instance = null;

    /**
     * Data part of the last accepted success reply, compared against the next one when
     * GattManager.resultCode is nonzero.
     */
    public static String receivedData = "";
    private boolean waiting = false;
    private String errorMessage = "";
    public String cardNo = "";
    public String cardSerial = "";
	public int ready = -1;
	public String cardMode = "";
	public String deviceAddress = "";
	public final String defaultMac = "010203040506";
	public  String sequenceNo = "00000001";
	public  String deviceId = "00000001";
	public  String pinCode = "0000";
	public  String initialBalance = "00000000";
	public  String maxBalance = "00000000";
	public  CardInformation cardInfo = null;
	public  String cardStatus = "";
	public  String resultMessage = "";

	/**
	 * Payload must be non-null with at least four characters, and six under the new protocol, or
	 * substring throws.
	 */
	public void handleResponse(String payload) throws Exception {
		Log.e(TAG, "实际数据---> " + payload);
		waiting = false;
		
		if (payload.substring(2, 4).equals("00")) {
			//返回为成功时
			GattManager.getInstance().connectRequested =true;
			
			// A nonzero resultCode marks a possible resend; it is cleared, and the reply is
			// discarded if its data equals receivedData, e.g. data "ABCD" twice in a row.
			if(GattManager.resultCode!=0){
				//数据重复发送
				GattManager.resultCode=0;
				if(receivedData.equals(payload.substring(GattManager.newProtocol ? 6 : 4))){
					LogUtil.error("test", "JL接口：和上次一重复数据丢弃:"+receivedData);
					return;
				}
			}
			
			if(!GattManager.newProtocol){
				receivedData = payload.substring(4);
			}else{
				//该模式下数据前多一个字节
				receivedData = payload.substring(6);
			}
			ObuManager.response = receivedData;
			
			// A nonzero scanMode is the expected data length in bytes and is reset either way, so
			// it checks only one reply: scanMode 2 accepts "ABCD" (4 hex chars / 2) and drops
			// "ABCDEF".
			if(GattManager.scanMode!=0){
				if(GattManager.scanMode!=(receivedData.length()/2)){
					GattManager.scanMode =0;
					LogUtil.error("test", "JL接口：不是需要的长度丢掉吧:"+receivedData);
					return ;
				}else{
					GattManager.scanMode =0;
				}
			}
			
			if(!GattManager.newProtocol){
				ObuManager.response = payload.substring(4);
			}else{
				//该模式下数据前多一个字节
                ObuManager.response = payload.substring(6);
			}
			
			Log.i("test",payload.substring(0,4)+" 接收成功");
			
			GattManager.getInstance().runBusinessStep(1, 3);
			
		} else {
			if("FFFFFFFFFFFF".equalsIgnoreCase(payload)){
				GattManager.getInstance().disconnect();
			}else{
				Log.i("test","非"+ payload.substring(0, 2) + "00" + "  操作失败");
				
				GattManager.getInstance().runBusinessStep(1, 8);
				GattManager.getInstance().connectRequested = true;
				
				//未知错误
				errorMessage = "执行失败:" + payload;
				waiting = false;
				ObuManager.response = "FFFF";
			}
		}
	}

	public static ReaderResponseHandler getInstance() {
		if (instance == null) {
			instance = new ReaderResponseHandler();
		}

		return instance;
	}
}
