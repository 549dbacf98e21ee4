/*
 * Manages one printer connection at a time over Bluetooth, network, USB or Bluetooth LE, sends raw
 * and terminated commands, and collects replies until they look complete. Results are not returned
 * to the caller directly: connect, search and status outcomes are posted as messages to a
 * PrinterHandler. All methods share one connectivityManager, which PrinterConnect replaces and
 * PrinterDisconnect clears, and every send first checks that its state is 2. setPrinterModel must
 * run while a connection exists, because for mobile models it tunes that connection's packet size
 * and delay.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.connectivity.searcher.BXLBluetooth;
import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.labelprinter.utility.Command;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class ServiceManager
{
	public static final String TAG = "ServiceManager";
	
	private Context mContext = null;
	
	/**
	 * Receives every outcome message posted here; built once in the constructor and can be pointed
	 * at a new GUI handler through setHandler.
	 */
	private PrinterHandler mPrinterHandler;
	
	/**
	 * Unbounded FIFO of process ids, filled by addRequestQueue and public so other classes can
	 * read it.
	 */
	public LinkedBlockingQueue<Integer> requestQueue = new LinkedBlockingQueue<Integer>();
	
	/**
	 * Starts at 0; disconnect sets it to -1.
	 */
	private int mCodePage = 0;
	private String mPrinterModel = "";
	private int mPrinterInch;
	/**
	 * Resolution code set by setPrinterModel: 2, 3 or 6 for known models and 0 for an unrecognised
	 * one.
	 */
	private int mPrintDpi;
	
	private int mPrintSpeed;
	private int mPrintDensity;
	
	/**
	 * Null until the first PrinterConnect with a valid type, and null again after a successful
	 * PrinterDisconnect; connection state 2 is what isConnected reports as connected.
	 */
	private ConnectivityManager connectivityManager = null;
	private BXLParser bxlParser = null;
	
	/**
	 * Written only by the RFID-capable branches of setPrinterModel; other branches leave both
	 * bounds as they were.
	 */
	private int maxRFIDPosition = 0;
	private int minRFIDPosition = 0;
	
	private int mResponseLength;
	
	/**
	 * Reset to false at the start of each setPrinterModel call and set only by the mobile model
	 * branches.
	 */
	private boolean isMobile = false;
	
    public boolean transactionPrint = false;
    
    /**
     * Keeps only the context; the GUI handler goes straight into the PrinterHandler, which holds a
     * reference back to this manager.
     */
    public ServiceManager(Context context, Handler gui_handler, Looper gui_looper)
	{
		mContext = context;
        mPrinterHandler = new PrinterHandler(this, context, gui_handler);
	}
    
    // connType: 0 = Bluetooth, 1 = network, 2 = USB, 3 = Bluetooth LE
    public boolean PrinterConnect(int connType, String address, int port, int connectionTimeout)
	{
		LogService.LogI(2, TAG, "++ PrinterConnect(" + connType + ", " 
	                                          + port + ", " + connectionTimeout + ") ++");
		
		// A live connection is never replaced: while the current manager reports state 2 the call
		// fails, and the caller must disconnect first.
		if((connectivityManager != null) && (connectivityManager.getConnectionState() == 2))
			return false;
		
		// An unknown type returns false before anything is created, so the previous manager, if
		// any, stays in place.
		switch(connType){
	        case 0:
	           	connectivityManager = new BluetoothService(mContext);
	           	break;
	           	
	        case 1:
	        	connectivityManager = new NetworkService(mContext);
	        	break;
	        	
	        case 2:
	        	connectivityManager = new USBService(mContext);
	        	break;
	        	
	        case 3:
	        	connectivityManager = new BluetoothLEService(mContext);
	        	break;
	        	
	        default:
	        	return false;
        }
		
        // A failed attempt still leaves the new, unconnected instance stored; later writes then
        // fail their state check instead of failing on null.
        if(connectivityManager.connect(address, port, connectionTimeout, false) == 0)
		{
            return true;
		}
		else
		{
			return false;
		}
	}
    
    public void findBluetoothPrinters()
	{
		LogService.LogI(2, TAG, "++ findBluetoothPrinters() ++");
		
		// The paired-device list is sent as the message object of message 7; no scanning happens
		// here.
		mPrinterHandler.obtainMessage(7, BXLBluetooth.getPairedDevices()).sendToTarget();
	}
	
    public void findNetworkPrinters(int timeout)
	{	
		LogService.LogI(2, TAG, "++ findNetworkPrinters( " + timeout + " )++");
		
		WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock multicast_lock = null;
		
		// The multicast lock is held for the whole search so the device keeps receiving multicast
		// replies while discovery runs.
		if(wifiMgr != null) {
			multicast_lock = wifiMgr.createMulticastLock("multicast_lock");
			multicast_lock.setReferenceCounted(true);
			multicast_lock.acquire();
		}
		
		BXLNetwork.setWifiSearchOption(timeout, 1.0f, (byte)3);
		
		// The search runs on the calling thread, and the lock is released only after its result
		// has been posted as message 12.
		mPrinterHandler.obtainMessage(12, BXLNetwork.getNetworkPrinters()).sendToTarget();
		
		if(multicast_lock != null)
			multicast_lock.release();
	}
    
    public void findUsbPrinters()
	{
		LogService.LogI(2, TAG, "++ findUsbPrinters() ++");
		
        // Instead of listing devices, this opens a USB connection through connect() and reports it
        // like any other connection attempt.
        connect();
	}
    
    public void connect(String address) {
    	LogService.LogI(2, TAG, "++ connect(" + address + ") ++");
    	
    	// Always Bluetooth (type 0); port 9100 and timeout 0 are passed but the address is what
    	// selects the device.
    	boolean ret = PrinterConnect(0, address, 9100, 0);
    	
    	int connectResult = 0;
    	
    	if(ret) {
    		connectResult = 2;
    	} else {
    		connectResult = 0;
    	}
		
    	// Message 1 carries 2 in arg1 when PrinterConnect succeeded and 0 when it failed; the same
    	// message shape is used by every connect overload and by disconnect.
    	mPrinterHandler.obtainMessage(1, connectResult, 0).sendToTarget();
    }
    
    public void connect(String address, int connType) {
    	LogService.LogI(2, TAG, "++ connect(" + address + ", " + connType + ") ++");
    	
    	// Passes connType through unchanged, so a type outside 0 to 3 yields a failed result
    	// message.
    	boolean ret = PrinterConnect(connType, address, 9100, 0);
    	
    	int connectResult = 0;
    	
    	if(ret) {
    		connectResult = 2;
    	} else {
    		connectResult = 0;
    	}
		
    	mPrinterHandler.obtainMessage(1, connectResult, 0).sendToTarget();
    }
    
    public void connect(String address, int nPortNumber, int nTimeOut) {
    	LogService.LogI(2, TAG, "++ connect(" + address + ", " 
    			                                                  + nPortNumber + ", " 
    			                                                  + nTimeOut + ") ++");
    	
    	// Always the network type (1), the only connect overload that lets the caller choose the
    	// port and timeout.
    	boolean ret = PrinterConnect(1, 
    							     address, nPortNumber, nTimeOut);
    	
    	int connectResult = 0;
    	
    	if(ret) {
    		connectResult = 2;
    	} else {
    		connectResult = 0;
    	}
		
    	mPrinterHandler.obtainMessage(1, connectResult, 0).sendToTarget();
    }
    
    public void connect(UsbDevice device) {
    	LogService.LogI(2, TAG, "++ connect(UsbDevice : " + device + ") ++");
    	
    	// Opens a USB connection (type 2) with an empty address.
    	boolean ret = PrinterConnect(2, "", 9100, 0);
    	
    	int connectResult = 0;
    	
    	if(ret) {
    		connectResult = 2;
    	} else {
    		connectResult = 0;
    	}
		
    	mPrinterHandler.obtainMessage(1, connectResult, 0).sendToTarget();
    }
    
    public void connect() {
    	LogService.LogI(2, TAG, "++ connect() ++");
    	
    	boolean ret = PrinterConnect(2, "", 9100, 0);
    	
		int connectResult = 0;
    	
    	if(ret) {
    		connectResult = 2;
    	} else {
    		connectResult = 0;
    	}
		
    	mPrinterHandler.obtainMessage(1, connectResult, 0).sendToTarget();
    }
    
    public boolean isConnected() {
    	LogService.LogI(2, TAG, "++ isConnected() ++");
    	
    	if(connectivityManager == null) 
    		return false;
    	
    	// Only state 2 counts as connected; any other state, including one mid-connection, returns
    	// false.
    	if(connectivityManager.getConnectionState() == 2)
    		return true;
    	else 
    		return false;
    	
    }
    
    public void disconnect() {
    	LogService.LogI(2, TAG, "++ disconnect() ++");
    	
    	// The code page reset and the result message happen even when PrinterDisconnect found
    	// nothing to close.
    	PrinterDisconnect();
    	
    	mCodePage = -1;
    	// Process 0 is recorded before message 1 is posted, so the handler sees the reset process
    	// along with the disconnected result.
    	mPrinterHandler.setCurrentProcess(0);
		mPrinterHandler.obtainMessage(1, 0, 0).sendToTarget();
    }
	
    public int getCodePage() {
    	LogService.LogI(2, TAG, "++ getCodePage()-> " + mCodePage + "++");
    	
		return mCodePage;
	}

	public void setCodePage(int mCodePage) {
		LogService.LogI(2, TAG, "++ etCodePage(" + this.mCodePage + ") ++");
		
		this.mCodePage = mCodePage;
	}
    
    
    
	int getPrintSpeed() {
		return mPrintSpeed;
	}

	void setPrintSpeed(int mPrintSpeed) {
		this.mPrintSpeed = mPrintSpeed;
	}

	int getPrintDensity() {
		return mPrintDensity;
	}

	void setPrintDenstiy(int mPrintDenstiy) {
		this.mPrintDensity = mPrintDenstiy;
	}
	
	public int getResponseLength() {
		return mResponseLength;
	}

	public void setResponseLength(int mResponseLength) {
		this.mResponseLength = mResponseLength;
	}

	public void bytesWrite(byte[] buffer) {
        Write(buffer);
	}
	
	public void executeCommand(String command, boolean bUpdateStatus) {
		// The string is encoded with the platform default charset before the terminator is added.
		executeCommand(command.getBytes(), bUpdateStatus);
	}
    
    public void executeCommand(byte[] command, boolean bUpdateStatus) {
	    // The buffer is sized exactly for the command plus the terminator bytes, so array()
	    // returns just that frame.
	    ByteBuffer byteBuffer = ByteBuffer.allocate(command.length + Command.TERMINATER.getBytes().length);
	    byteBuffer.put(command);
	    byteBuffer.put(Command.TERMINATER.getBytes());
	    
	    // Uses the reply-waiting Write; the reply reaches the caller only through message 2 when
	    // bUpdateStatus is true.
	    Write(byteBuffer.array(), bUpdateStatus);
	}
	
	public void executeCommand(int process, String command) {
		executeCommand(process, command.getBytes());
	}
	
	public void executeCommand(int process, byte[] command) 
	{
		ByteBuffer byteBuffer = null;
		
		// Only process 7 sends anything; any other process value returns without writing.
		switch(process) {
	        case 7:
	        	byteBuffer = ByteBuffer.allocate(command.length + 2);
	    	    byteBuffer.put(command);
	    	    byteBuffer.put(Command.TERMINATER.getBytes());
	    	    	    	    
	    	    // The process is recorded before writing, so it is already set when Write posts
	    	    // the reply as message 2.
	    	    mPrinterHandler.setCurrentProcess(process);   	    	
	    	    Write(byteBuffer.array(), true);
	    	    break;	    	    
		}
	}
	
	public void executeCommand(int process, int command) 
	{		
		// Each listed process sends a fixed, terminated command and waits for its reply; processes
		// not listed send nothing.
		switch(process) {
	        case 3:
	        	mPrinterHandler.setCurrentProcess(process);
	            Write(("^cu" + Command.TERMINATER).getBytes(), true);
	            break;

			case 4:
				mPrinterHandler.setCurrentProcess(process);
				Write(("^cp" + Command.TERMINATER).getBytes(), true);
				break;

			case 5:
				mPrinterHandler.setCurrentProcess(process);
				Write(("^PI0" + Command.TERMINATER).getBytes(), true);
				break;
				
			case 6:
				mPrinterHandler.setCurrentProcess(process);
				// Processes 6 and 13 send the same command and differ only in the process recorded
				// for the handler.
				Write(("^PI2" + Command.TERMINATER).getBytes(), true);
	            break;
	        
	        case 13:
	        	mPrinterHandler.setCurrentProcess(process);
	            Write(("^PI2" + Command.TERMINATER).getBytes(), true);
	            break;
	        
		}
	}
	
	public int getPrinterInch() {	
		return mPrinterInch;
	}
	
    public String getPrinterModel()
	{
		return mPrinterModel;
	}
	
	/**
	 * Matches by substring in the order written, and the first branch that matches wins; an
	 * unmatched string clears model, inch and dpi.
	 */
	void setPrinterModel(String model)
	{
		isMobile = false;
		
		// Substring tests mean extra text around the name still matches: "BIXOLON SLP-T403 V1"
		// contains "SLP-T403" and selects inch 4 with dpi code 3.
		if(model.indexOf("SLP-T400") >= 0) {
			mPrinterModel = "SLP-T400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-T400");
		} else if(model.indexOf("SLP-D400") >= 0) {
			mPrinterModel = "SLP-D400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-D400");
		} else if(model.indexOf("SLP-T403") >= 0) {
			mPrinterModel = "SLP-T403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-T403");
		} else if(model.indexOf("SLP-D403") >= 0) {
			mPrinterModel = "SLP-D403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-T403");
		} else if(model.indexOf("SLP-TX400") >= 0) {
			mPrinterModel = "SLP-TX400";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-TX400");
		} else if(model.indexOf("SLP-TX403") >= 0) {
			mPrinterModel = "SLP-TX403";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-TX403");
		} else if(model.indexOf("SLP-D220") >= 0) {
			mPrinterModel = "SLP-D220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-D220");
		} else if(model.indexOf("SLP-D223") >= 0) {
			mPrinterModel = "SLP-D223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-D223");
		} else if(model.indexOf("SLP-DX220") >= 0) {
			mPrinterModel = "SLP-DX220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-DX220");
		} else if(model.indexOf("SLP-DX223") >= 0) {
			mPrinterModel = "SLP-DX223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-DX223");
		} else if(model.indexOf("SLP-D420") >= 0) {
			mPrinterModel = "SLP-D420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-D420");
		} else if(model.indexOf("SLP-D423") >= 0) {
			mPrinterModel = "SLP-D423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-D423");
		} else if(model.indexOf("SLP-DX420") >= 0) {
			mPrinterModel = "SLP-DX420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-DX420");
		} else if(model.indexOf("SLP-DX423") >= 0) {
			mPrinterModel = "SLP-DX423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-DX423");
		} else if(model.indexOf("SRP-770") >= 0) {
			// Inside this branch only exact strings match; "SRP-770" alone, or with extra text,
			// enters the branch but changes no field.
			if(model.equals("SRP-770II")) {
				mPrinterModel = "SRP-770II";
				mPrinterInch = 4;
				mPrintDpi = 2;
				LogService.LogI(2, TAG, "SRP-770II");
			} else if(model.equals("SRP-770III")) {
				mPrinterModel = "SRP-770III";
				mPrinterInch = 4;
				mPrintDpi = 2;
				LogService.LogI(2, TAG, "SRP-770III");
			}
		} else if(model.indexOf("SRP-E770III") >= 0) {
			mPrinterModel = "SRP-E770III";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SRP-E770III");
		} else if(model.indexOf("SLP-TX420") >= 0) {
			mPrinterModel = "SLP-TX420";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-TX420");
		} else if(model.indexOf("SLP-TX423") >= 0) {
			mPrinterModel = "SLP-TX423";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-TX423");
		} else if(model.indexOf("SLP-TX220") >= 0) {
			mPrinterModel = "SLP-TX220";
			mPrinterInch = 2;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-TX220");
		} else if(model.indexOf("SLP-TX223") >= 0) {
			mPrinterModel = "SLP-TX223";
			mPrinterInch = 2;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-TX223");
		} else if(model.indexOf("SLP-DL410") >= 0) {
			mPrinterModel = "SLP-DL410";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SLP-DL410");
		} else if(model.indexOf("SLP-DL413") >= 0) {
			mPrinterModel = "SLP-DL413";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "SLP-DL413");
		} else if(model.indexOf("SPP-L3000") >= 0) {
			mPrinterModel = "SPP-L3000";
			mPrinterInch = 3;
			mPrintDpi = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "SPP-L3000");
		} else if(model.indexOf("XT5-40") >= 0) {
			
			// The longer "NR" name is tested first because any string containing "XT5-40NR" also
			// contains "XT5-40N"; the same order holds for XT5-43 and XT5-46.
			if(model.indexOf("XT5-40NR") >= 0) {
				mPrinterModel = "XT5-40NR";
				minRFIDPosition = -300;
				maxRFIDPosition = 32000;
			} else if(model.indexOf("XT5-40N") >= 0) {
				mPrinterModel = "XT5-40N";
			} else {
				mPrinterModel = "XT5-40";
			}
						
			mPrinterInch = 4;
			mPrintDpi = 2;			
			LogService.LogI(2, TAG, "XT5-40");
			
		} else if(model.indexOf("XT5-43") >= 0) {
			if(model.indexOf("XT5-43NR") >= 0) {
				mPrinterModel = "XT5-43NR";
				minRFIDPosition = -450;
				maxRFIDPosition = 30000;
			} else if(model.indexOf("XT5-43N") >= 0) {
				mPrinterModel = "XT5-43N";
			} else {
				mPrinterModel = "XT5-43";
			}
						
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "XT5-43");
			
			
		} else if(model.indexOf("XT5-46") >= 0) {
			if(model.indexOf("XT5-46NR") >= 0) {
				mPrinterModel = "XT5-46NR";
				minRFIDPosition = -900;
				maxRFIDPosition = 24000;
			} else if(model.indexOf("XT5-46N") >= 0) {
				mPrinterModel = "XT5-46N";
			} else {
				mPrinterModel = "XT5-46";
			}
						
			mPrinterInch = 4;
			mPrintDpi = 6;
			LogService.LogI(2, TAG, "XT5-46");
			
			
		} else if(model.indexOf("SPP-L310") >= 0) {
			mPrinterModel = "SPP-L310";
			mPrinterInch = 3;
			mPrintDpi = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "SPP-L310");
		} else if(model.indexOf("SPP-L410") >= 0 && model.indexOf("SPP-L410II") < 0) {
			mPrinterModel = "SPP-L410";
			mPrinterInch = 4;
			mPrintDpi = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "SPP-L410");
		} else if(model.indexOf("XQ-840") >= 0) {
			mPrinterModel = "XQ-840";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "XQ-840");
		} else if(model.indexOf("XQ-843") >= 0) {
			mPrinterModel = "XQ-843";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "XQ-843");
			
		} else if(model.indexOf("XL5-40CT") >= 0) {
			mPrinterModel = "XL5-40CT";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "XL5-40CT");
		} else if(model.indexOf("XL5-43CT") >= 0) {
			mPrinterModel = "XL5-43CT";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "XL5-43CT");
		} else if(model.indexOf("XD5-40d") >= 0) {
			mPrinterModel = "XD5-40d";
			mPrinterInch = 4;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "XD5-40d");
		} else if(model.indexOf("XD5-43d") >= 0) {
			mPrinterModel = "XD5-43d";
			mPrinterInch = 4;
			mPrintDpi = 3;
			LogService.LogI(2, TAG, "XD5-43d");
		} else if(model.indexOf("XD5-40t") >= 0) {
			
			// "XD5-40tR" contains "XD5-40t", so the RFID variant is split out inside this branch,
			// as with XD5-43t.
			if(model.indexOf("XD5-40tR") >= 0) {
				mPrinterModel = "XD5-40tR";
				minRFIDPosition = -300;
				maxRFIDPosition = 8000;
				LogService.LogI(2, TAG, "XD5-40tR");
			}
			else {
				mPrinterModel = "XD5-40t";
				LogService.LogI(2, TAG, "XD5-40t");
			}
						
			mPrinterInch = 4;
			mPrintDpi = 2;
			
		} else if(model.indexOf("XD5-43t") >= 0) {
			
			if(model.indexOf("XD5-43tR") >= 0) {
				mPrinterModel = "XD5-43tR";
				minRFIDPosition = -450;
				maxRFIDPosition = 12000;
				LogService.LogI(2, TAG, "XD5-43tR");
			}
			else {
				mPrinterModel = "XD5-43t";
				LogService.LogI(2, TAG, "XD5-43t");
			}
						
			mPrinterInch = 4;
			mPrintDpi = 3;
			
		}  else if(model.indexOf("XM7-40") >= 0) {
			
			// Unlike the other RFID models this one has a positive minimum (85) and a maximum of
			// 4000.
			if(model.indexOf("XM7-40R") >= 0) {
				mPrinterModel = "XM7-40R";
				minRFIDPosition = 85;
				maxRFIDPosition = 4000;
				LogService.LogI(2, TAG, "XM7-40R");
			}
			else {
				mPrinterModel = "XM7-40";
				LogService.LogI(2, TAG, "XM7-40");
			}
						
			mPrinterInch = 4;
			mPrintDpi = 2;
			isMobile = true;
			
		} else if(model.indexOf("SPP-L410II") >= 0) {
			mPrinterModel = "SPP-L410II";
			mPrinterInch = 4;
			mPrintDpi = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "SPP-L410II");
		} else if(model.indexOf("XM7-20") >= 0) {
			mPrinterModel = "XM7-20";
			mPrintDpi = 2;
			mPrinterInch = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "XM7-20");
		} else if(model.indexOf("SRP-S3000_LABEL") >= 0) {
			mPrinterModel = "SRP-S3000_LABEL";
			mPrinterInch = 3;
			mPrintDpi = 2;
			LogService.LogI(2, TAG, "SRP-S3000_LABEL");
		} else if(model.indexOf("XT3-40") >= 0) {
			mPrinterModel = "XT3-40";
			mPrinterInch = 4;
			mPrintDpi = 2;
			isMobile = true;
			LogService.LogI(2, TAG, "XT3-40");
		} else if(model.indexOf("XT3-43") >= 0) {
			mPrinterModel = "XT3-43";
			mPrinterInch = 4;
			mPrintDpi = 3;
			isMobile = true;
			LogService.LogI(2, TAG, "XT3-43");
		} else {
			
			// Blank model name and zero size values let callers detect an unrecognised printer,
			// and the mobile tuning below is skipped.
			mPrinterModel = "";
			mPrinterInch = 0;
			mPrintDpi = 0;
			LogService.LogI(2, TAG, " ");

		}
		
		// mobile printers get smaller packets with a delay between them
		if(mPrinterModel.length() > 0 &&  isMobile) {
			// For example, setting "SPP-L310" marks the model as mobile, so later writes are
			// limited to 500-byte packets with delay 50 between them.
			connectivityManager.setMaxPacketSize(500);
			connectivityManager.setDelayTime(50);
		}
		
	}
	
    public void setCurrentProcess (int process) {
    	mPrinterHandler.setCurrentProcess(process);
    }
	
	/**
	 * Fails, after logging an empty error line, unless a connected manager exists; on success the
	 * manager is dropped so the next PrinterConnect builds a fresh one.
	 */
	public boolean PrinterDisconnect()
	{		
		if((connectivityManager == null) || (connectivityManager.getConnectionState() != 2))
		{
			LogService.LogE(2, TAG, "");
			
			return false;
		}
		
		connectivityManager.disconnect();
		connectivityManager = null;
		
		return true;
	}
 	
	/**
	 * Fire-and-forget send: true only when connected and the connection's write returns 0; no
	 * reply is read.
	 */
	public boolean Write(byte[] buffer)
	{	
		if((connectivityManager != null) && (connectivityManager.getConnectionState() == 2))
		{
			if(connectivityManager.write(buffer) == 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}
    
    /**
     * Same as the byte-array form but hands the string to the connection's own string write.
     */
    public boolean Write(String dataString)
	{								
		if((connectivityManager != null) && (connectivityManager.getConnectionState() == 2))
		{
			if(connectivityManager.write(dataString) == 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}
    
    /**
     * Sends the buffer, then keeps reading until isValidReceive accepts the bytes gathered so far
     * or 3000 ms have passed since the call began; returns a copy of all received bytes, or null
     * when none arrived or nothing is connected.
     */
    public byte[] Write (final byte[] buffer, boolean updateStatus)
    {
    	byte[] response = null;
    	byte currentPacket[] = null;
	    int timeOut = 3000;
	    // Replies are collected in a fixed 1024-byte buffer; a reading that would pass that size
	    // throws inside the loop, is printed, and the loop carries on until the timeout.
	    ByteBuffer incomingPacket = ByteBuffer.allocate(1024);
	    long startTime = System.currentTimeMillis();		    
	    
	    if((connectivityManager != null) && (connectivityManager.getConnectionState() == 2))
	    {	    	
	    	connectivityManager.write(buffer);
	    	
	        // The deadline is checked only after each pass, so the loop always runs at least once
	        // after the write.
	        do {
	        	try {
	        		currentPacket = connectivityManager.read(3000);						  
	        		if(currentPacket != null) {
	        			// Each chunk is appended to what came before, so a reply split across
	        			// reads is judged as a whole.
	        			incomingPacket.put(currentPacket);	   
	        			if(isValidReceive(incomingPacket)) 
	        				break;
	        		}		         
	        		
	        		// The 50 ms pause is skipped once a complete reply is found, because the break
	        		// leaves the loop first.
	        		Thread.sleep(50);
	        	} catch (Exception e) {
					e.printStackTrace();
				}
			} while((System.currentTimeMillis() - startTime) < timeOut);
					
			// position() is the count of bytes received, so only those are copied and the unused
			// tail of the buffer is left out.
			if(incomingPacket.position() != 0) 
			{
				int responseLength = incomingPacket.position();
				response = new byte[incomingPacket.position()];
				System.arraycopy(incomingPacket.array(), 0, response, 0, responseLength);
			}
			
			// Message 2 is posted even when nothing arrived, in which case its object is null.
			if(updateStatus)
				mPrinterHandler.obtainMessage(2, response).sendToTarget();

	    }
	    
	    return response;
    }
    
    
    /**
     * Reads like the two-argument Write, but returns null without posting anything when no bytes
     * arrive and reports a status of a fixed length.
     */
    public byte[] Write (final byte[] buffer, boolean updateStatus, int responseLength)
    {
    	byte[] response = null;
    	byte currentPacket[] = null;
	    int timeOut = 3000;
	    ByteBuffer incomingPacket = ByteBuffer.allocate(1024);
	    long startTime = System.currentTimeMillis();		    
	    
	    if((connectivityManager != null) && (connectivityManager.getConnectionState() == 2))
	    {	    	
	    	connectivityManager.write(buffer);
	    		    		    	
	        do {
	        	try {				   
	        		currentPacket = connectivityManager.read(3000);						  
	        		if(currentPacket != null) {
	        			incomingPacket.put(currentPacket);	   
	        			if(isValidReceive(incomingPacket)) 
	        				break;
	        		}
	        		
	        		Thread.sleep(50);
	        	} catch (Exception e) {
					e.printStackTrace();
				}
			} while((System.currentTimeMillis() - startTime) < timeOut);
					
			if(incomingPacket.position() == 0) 
				return null;
			
			int receivedLength = incomingPacket.position();
			response = new byte[incomingPacket.position()];
			System.arraycopy(incomingPacket.array(), 0, response, 0, receivedLength);
			
			if(updateStatus)
			{
				// A length of zero or less returns the raw reply and posts no message 2.
				if(responseLength <= 0)
					return response;
								
				// The status is cut or zero-padded to responseLength: 6 bytes received with length
				// 4 keep the first 4; 2 received with length 4 give the 2 bytes followed by two
				// zeros.
				byte[] newStatus = new byte[responseLength];
				
				if(receivedLength <= responseLength)
					System.arraycopy(response, 0, newStatus, 0, receivedLength);
				else
					System.arraycopy(response, 0, newStatus, 0, responseLength);												
							
				mPrinterHandler.obtainMessage(2, newStatus).sendToTarget();
			}
	    }
	    
	    return response;
    }
    
    /**
     * Judges completeness by size: one byte must be 0x30 or 0x31, two bytes must form a status
     * pair, and three or more must end in CR LF; anything else keeps the caller reading.
     */
    private boolean isValidReceive(ByteBuffer buffer)
	{
		LogService.LogE(3, TAG, "buffer.position() : " + buffer.position());
		
		if(buffer.position() != 0) {																
			 
			 int startOffset = 0;
			 int bufferSize = buffer.position(); 
			 byte receivedMessage[] = new byte[bufferSize];					
			 System.arraycopy(buffer.array(), startOffset, receivedMessage, 0, bufferSize);
			 
			 if(receivedMessage.length == 1)
			 {
				 if(isPDFResponse(receivedMessage))
				 {
					 return true;
				 }				
			 }
			 else if(receivedMessage.length == 2)
			 {
				 if(isStatusReceive(receivedMessage))
				 {
					 return true;
				 }				
			 } 
			 else 
			 {
				 // A reply of three bytes or more counts as complete only once its last two bytes
				 // are 0x0D 0x0A, so a partial line keeps the loop reading.
				 if((receivedMessage[bufferSize-2] == 0x0D) && (receivedMessage[bufferSize-1] == 0x0A))
				 {
					return true;
				 }				 
			 }
			 

		 }
		
		return false;
	}
    
    /**
     * Accepts a pair where one byte is zero and the other comes from that position's allowed set:
     * {0x00, 0x40} passes, {0x40, 0x40} fails, and {0x00, 0x08} fails because 0x08 is allowed only
     * in the first byte.
     */
    private boolean isStatusReceive(byte[] receivedMessage)
	{
		
		if((receivedMessage[0] == 0x00) && ((receivedMessage[1] == (byte)0x80) || (receivedMessage[1] == (byte)0x40) || 
				    (receivedMessage[1] == (byte)0x20) || (receivedMessage[1] == (byte)0x00)))
			return true;				
		
		if(((receivedMessage[1] == 0x00) && ((receivedMessage[0] == (byte)0x80) || (receivedMessage[0] == (byte)0x40) || 
			(receivedMessage[0] == (byte)0x20) || (receivedMessage[0] == (byte)0x08) || 
			(receivedMessage[0] == (byte)0x04)|| (receivedMessage[0] == (byte)0x00))))
			return true;
		else
			return false;		
	}
    
    /**
     * Callers pass only one-byte replies here, so only the first byte is examined.
     */
    private boolean isPDFResponse(byte[] receivedMessage)
	{
		return (receivedMessage[0] == (byte)0x30) ||  (receivedMessage[0] == (byte)0x31);
	}
    
    public void setHandler(Handler guiHandler) {
    	mPrinterHandler.changeHandler(guiHandler);
    }

	public int getmPrintDpi() {
		return mPrintDpi;
	}
	
	/**
	 * add on this unbounded queue does not block and always succeeds.
	 */
	public void addRequestQueue(int processID) {
		requestQueue.add(processID);
	}

	/**
	 * Both bounds stay 0 until setPrinterModel reaches an RFID model.
	 */
	public int getMaxRFIDPosition() {
		return maxRFIDPosition;
	}

	public int getMinRFIDPosition() {
		return minRFIDPosition;
	}
}
