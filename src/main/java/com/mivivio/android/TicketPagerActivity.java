/*
 * Turns a ticket into a QR code bitmap and hosts the ticket pager. generateBarcode reads the
 * current AES key set from the database. When there is no key set or the ticket has never been
 * activated, it returns the PNG saved for that ticket. Otherwise it builds a fixed-width field
 * string, encrypts it, puts clear header fields in front, renders it with createQrCode and
 * overwrites the saved PNG. fillString, padString and convertToBase36 give every field its exact
 * width, and each resume starts TicketSyncService.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.mivivio.R;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.EncryptionSet;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.mivivio.services.TicketSyncService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class TicketPagerActivity extends BaseActivity {
	/**
	 * Suffix of the private app directory that holds saved barcodes: the directory is named by the
	 * ticket's transit id followed by this, and each file by the ticket id with spaces removed.
	 */
	private static final String TICKET_FOLDER = "tickets";
	
	// Barcode Constants
	private static final int FARE_CODE_LENGTH = 5;
	/**
	 * Field widths in characters; fillString cuts longer values to this width and pads shorter
	 * ones with '$', so every field takes exactly this many characters.
	 */
	private static final int TRANSIT_ID_LENGTH = 6;
	private static final int DEPARTURE_ID_LENGTH = 4;
	private static final int ARRIVAL_ID_LENGTH = 4;
	private static final int SELLER_ID_LENGTH = 4;
	private static final int TICKET_GROUP_ID_LENGTH = 10;
	private static final int MEMBER_ID_LENGTH = 2;
	private static final int DEVICE_ID_LENGTH = 8;
	private static final int SELLER_TYPE_LENGTH = 1;
	private static final int PURCHASE_TIMESTAMP_LENGTH = 10;
	private static final int ACTIVATION_TYPE_LENGTH = 1;
	private static final int KEY_ID_LENGTH = 5;
	private static final int CURRENCY_ID_LENGTH = 2;
	private static final int ZONE_ID_LENGTH = 4;
	private static final int FARE_AMOUNT_LENGTH = 8;
	private static final int ACCOUNT_ID_LENGTH = 6;
	private static final int PASSENGER_COUNT_LENGTH = 2;
	private static final int LANGUAGE_ID_LENGTH = 2;
	private static final int ACTIVATION_TIMESTAMP_LENGTH = 10;
	private static final int GENERATION_TIMESTAMP_LENGTH = 10;
	private static final int CURRENT_ACTIVATION_COUNT_LENGTH = 2;
	private static final int CURRENT_TRANSFER_COUNT_LENGTH = 2;
	
	/**
	 * Written in clear at the start of every generated code, ahead of the transit id and key id.
	 */
	private static final String BARCODE_PREFIX = "CC356";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// Set the title of the page -
		setPageTitle(R.string.my_ticket);

		// Raises this window to full brightness while the activity is showing; the setting applies
		// to this window only.
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = 1.0F;		
		getWindow().setAttributes(layout);		
	}

	@Override
	protected TaggedFragment onCreatePane() {		
		// Create the ticket pager fragment
		return new TicketPagerFragment();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Always check if there are new tickets 
		Intent i = new Intent(this, TicketSyncService.class);
		// Runs on every resume, not just the first, so tickets are synced again each time the user
		// comes back here.
		startService(i);
	}	

	/**
	 * Returns the ticket's QR code. Only an activated ticket (activation count above zero) with an
	 * AES key set available gets a freshly built code, stamped with the current time. Otherwise
	 * the last saved PNG is returned, or a blank 1x1 bitmap if nothing was saved.
	 */
	public Bitmap generateBarcode(Ticket ticket) {
		EncryptionSet encryptionSet = null;
    	
    	// Get Encryption Data -
    	EncryptionSetDbAdapter database = new EncryptionSetDbAdapter(this);
    	// The adapter is closed in finally, so the database is released even if the lookup throws.
    	try { if (database != null) { database.open(); 
    			// Get Current Encryption Set -
    			encryptionSet = database.getCurrentEncryptionSet("AES");
    	}
    	} finally {
    		database.close();
    	}
    	
    	// Create empty bitmap -
    	Bitmap barcode = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    	// Saved-image path: nothing is encrypted here, so an unactivated ticket or a device
    	// without a key set shows the code saved at its last generation.
    	if (encryptionSet == null || ticket.getActivationCount() <= 0) {
    		// Read from File 
    		try {
    			File file = null;
    			String folderName = ticket.getTransitId() + TICKET_FOLDER; 

    			ContextWrapper cw = new ContextWrapper(getApplicationContext());

    			File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
    			// Spaces are removed from the id to form the file name; the write below uses the
    			// same folder and name, so the two paths must stay in step.
    			file = new File(directory, ticket.getId().replaceAll(" ", ""));

    			// If no file exists, the blank 1x1 bitmap created above is returned.
    			if (file.exists()) {
    				FileInputStream input = new FileInputStream(file);
    				barcode = BitmapFactory.decodeStream(input);
    				input.close();
    			}
    			
    	    } catch (IOException e) { e.printStackTrace(); }
    	}else{    		
    		// Get Current date and time -
        	Calendar currentTime = Calendar.getInstance();  
        	
        	// Get account ID - 
        	String accountId = "";
        	UserData userData = StoredData.getInstance(this).getUserData();
        	// With no stored user or an empty account id, the field stays empty and is written as
        	// six '$' characters.
        	if (userData != null) { if (!TextUtils.isEmpty(userData.getAccountId())) {
        		accountId = userData.getAccountId();
        	}
        	}
        	
        	// Generate Barcode -
        	StringBuilder builder = new StringBuilder();
        	
        	// Build Required Fields - 
        	builder.append(fillString(ticket.getTransitId(), TRANSIT_ID_LENGTH));
        	builder.append(fillString(ticket.getTicketGroupId(), TICKET_GROUP_ID_LENGTH));
        	builder.append(fillString(ticket.getMemberId(), MEMBER_ID_LENGTH));
        	builder.append(fillString(ticket.getDeviceId(), DEVICE_ID_LENGTH));
        	builder.append(fillString(ticket.getFareCode(), FARE_CODE_LENGTH));
        	// Formatted with a decimal point whatever the device locale: 12.5 becomes "12.50$$$".
        	builder.append(fillString(String.format(Locale.US, "%.2f", ticket.getTicketAmount()), FARE_AMOUNT_LENGTH));
        	// convertToBase36(0) is empty, so this field is always the single filler "$".
        	builder.append(fillString(convertToBase36(0L), SELLER_TYPE_LENGTH));
        	builder.append(fillString(ticket.getSellerId(), SELLER_ID_LENGTH));
        	// Station ids are written in base 36: station 100 becomes "2S", which is padded to
        	// "2S$$" at width 4.
        	builder.append(fillString(convertToBase36(ticket.getDepartureStation()), DEPARTURE_ID_LENGTH));
        	builder.append(fillString(convertToBase36(ticket.getArrivalStation()), ARRIVAL_ID_LENGTH));
        	builder.append(fillString(ticket.getSzType(),ZONE_ID_LENGTH));
        	// getActivationTypeInt maps "app" to 0, which converts to an empty string and is
        	// written as "$"; "scan" and "pin" become "1" and "2", and any other value becomes
        	// "1".
        	builder.append(fillString(convertToBase36(getActivationTypeInt(ticket.getActivationType())), ACTIVATION_TYPE_LENGTH));
        	// Each timestamp is the epoch milliseconds divided by AppConstants.THOUSAND_MS,
        	// written in decimal and cut or padded to 10 characters.
        	builder.append(fillString(String.valueOf(ticket.getPurchaseDateTime().getTimeInMillis() / AppConstants.THOUSAND_MS), PURCHASE_TIMESTAMP_LENGTH));
        	builder.append(fillString(String.valueOf(ticket.getActivationDateTime().getTimeInMillis() / AppConstants.THOUSAND_MS), ACTIVATION_TIMESTAMP_LENGTH));
        	builder.append(fillString(String.valueOf(currentTime.getTimeInMillis() / AppConstants.THOUSAND_MS), GENERATION_TIMESTAMP_LENGTH));
        	builder.append(fillString(accountId, ACCOUNT_ID_LENGTH));
        	// Fixed value "1" padded to "1$"; the three fields after the activation count are each
        	// "$$".
        	builder.append(fillString(convertToBase36(1L), 2));
        	// Activation count in base 36, so 37 becomes "11"; counts from 1296 up take three
        	// digits, and fillString keeps only the first two.
        	builder.append(fillString(convertToBase36(ticket.getActivationCount()), CURRENT_ACTIVATION_COUNT_LENGTH));
        	builder.append(fillString(convertToBase36(0L), 2));
        	builder.append(fillString(convertToBase36(0L), 2));
        	builder.append(fillString(convertToBase36(0L), 2));
        	
        	
        	StringBuilder data = new StringBuilder();
        	// The required fields add up to 103 characters, so padString appends 25 '#' characters
        	// to reach the 128-character plaintext.
        	data.append(padString(builder.toString(), 128));
        	String part1 = BARCODE_PREFIX;
        	String part2 = String.valueOf(fillString(ticket.getTransitId(), TRANSIT_ID_LENGTH));
        	// Key set id in base 36, padded to five characters and sent unencrypted next to the
        	// transit id.
        	String part3 = String.valueOf(fillString(convertToBase36(encryptionSet.getId()), KEY_ID_LENGTH));
        	// The stored key and IV are Base64 text and are decoded to raw bytes before AES
        	// encryption; the plaintext bytes come from String.getBytes(), which uses the platform
        	// default charset.
        	String part4 = CryptoUtils.encryptAES128BytesToBase64(this, 
        			Base64.decode(encryptionSet.getPublicKey(), Base64.DEFAULT),
        			Base64.decode(encryptionSet.getInitializationVector(), Base64.DEFAULT), 
        			data.toString().getBytes());
        	
        	// Final payload: 5-character prefix, 6-character transit id, 5-character key id, then
        	// the Base64 ciphertext.
        	String ticketCode = part1 + part2 + part3 + part4;
        	
        	// Create barcode -
        	barcode = TicketPagerActivity.createQrCode(ticketCode, Utilities.dpToPx(200, this), Utilities.dpToPx(200, this)); 
        	
        	
        	// Save Barcode -
        	// Write To File
        	try {
        		String folderName = ticket.getTransitId() + TICKET_FOLDER; 

        		ContextWrapper cw = new ContextWrapper(getApplicationContext());

        		// Same folder and file name as the read path, so a later call without a key set or
        		// activation finds this image; an existing file is overwritten.
        		File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        		File myFile = new File(directory, ticket.getId().replaceAll(" ", ""));

        		FileOutputStream fos = new FileOutputStream(myFile);
        		barcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
        		fos.close();
        	} catch (Exception e) { e.printStackTrace(); }        	
        	
    	}
    	
    	// Return Barcode -
    	return barcode;    	
    }

	/**
	 * Renders input as a QR code with low error correction and paints each module black or white
	 * onto an ARGB bitmap, one pixel at a time. The bitmap takes whatever size the returned
	 * BitMatrix has. Height comes before width here but is passed to encode as width, height;
	 * generateBarcode passes equal values. Returns null when encoding throws WriterException.
	 */
	public static Bitmap createQrCode(String input, int height, int width) {
		Bitmap bitmap = null;

		try {
			Hashtable<EncodeHintType, ErrorCorrectionLevel> hints = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

			Writer codeWriter = new QRCodeWriter();
			BitMatrix bitMatrix = codeWriter.encode(input, BarcodeFormat.QR_CODE, width, height, hints);
			int output_width = bitMatrix.getWidth();
			int output_height = bitMatrix.getHeight();
			
			bitmap = Bitmap.createBitmap(output_width, output_height, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < output_width; i++) {
				for (int j = 0; j < output_height; j++) {
					bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
		} catch (WriterException e) { e.printStackTrace(); }
		
		// return qr-code -
		return bitmap;
	}
	
	/**
	 * Returns exactly length characters: data's first characters, then filler where data is
	 * shorter. padData("AB", 4, '$') gives "AB$$", padData("ABCDE", 4, '$') gives "ABCD", and an
	 * empty string gives only filler; data must not be null.
	 */
	public static char[] padData(String data, int length, char filler ) {
		char[] paddedData = new char[length];
		char[] dataArr = data.toCharArray();
		int dataLength = dataArr.length;
		
		for (int i = 0; i < length; i ++) {
			if (i < dataLength) {
				paddedData[i] = dataArr[i];
			}else {
				paddedData[i] = filler;
			}
		}
		
		// return values -
		return paddedData;
	}
	
	/**
	 * '#' filler, used for the whole 128-character plaintext block.
	 */
	public static char[] padString( String data, int length ) {
		// '#' - hex is x23
		
		return padData(data, length, (char)0x23); 
	}
	
	/**
	 * '$' filler, used for every single field.
	 */
	public static char[] fillString( String data, int length ) {
		// '$' - hex is x24
		
		return padData(data, length, (char)0x24);
	}
	
	/**
	 * Takes the remainder by 36 as the next lower digit: 100 gives remainder 28 ('S') and quotient
	 * 2, then digit '2', giving "2S".
	 */
	public String convertToBase36( long num ) {
		long quotient  =  0;
	    long remainder =  0;
	    
	    char[] digits  = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
	    				   'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
	    				   'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
	    				   'U', 'V', 'W', 'X', 'Y', 'Z' };
	    
	    String result = "";
	    quotient = num;
	    
	    // Zero and negative numbers yield an empty string
	    while (quotient > 0) {
	    	remainder = quotient % 36L;
            result = digits[(int)remainder] + result;
            quotient /= 36L;
	    }
	    
	    return result;
	}
	
	/**
	 * Case-insensitive match; any unrecognised value falls back to 1, the same as "scan". The
	 * argument must not be null.
	 */
	private int getActivationTypeInt( String activationType ) {
		int returnValue = 1;
		
		if (activationType.equalsIgnoreCase("app")) {
			returnValue = 0;
		}else if (activationType.equalsIgnoreCase("scan")) {
			returnValue = 1;
		}else if (activationType.equalsIgnoreCase("pin")) {
			returnValue = 2;
		}
		
		// return new value -
		return returnValue;
	}
}
