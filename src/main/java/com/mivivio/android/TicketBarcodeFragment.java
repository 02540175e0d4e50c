package com.mivivio.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;

/**
 * Barcode page of the ticket pager. The code carries the current time, so it is built again each
 * time the page is selected.
 */
public class TicketBarcodeFragment extends TaggedFragment implements Pageable {

	private ImageView i_barcode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_barcode, container, false);
		i_barcode = (ImageView) root.findViewById(R.id.barcode_image);
		showBarcode();
		return root;
	}

	@Override
	public void onPageSelected() {
		if (i_barcode != null) {
			showBarcode();
		}
	}

	/**
	 * Shows the pager's current ticket, the same one the other pages show.
	 */
	private void showBarcode() {
		i_barcode.setImageBitmap(((TicketPagerActivity) getActivity()).generateBarcode(RuntimeData.getInstance().getCurrentTicket()));
	}
}
