package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cn.ixnorex.hhc.wifiAdapter.UdpHartChannel;

/**
 * An adapter reached over the cloud: the user gives its ID and pair code, and the HART channel
 * goes through the relay server.
 */
public class RemoteAdapter extends Adapter {

	@Override
	public String getName() {
		// The adapter ID serves as the name.
		return getSn();
	}

	/** The adapter ID. */
	@Override
	public String getSn() {
		return UdpHartChannel.getAdapterId();
	}

	@Override
	public String getVer() {
		// A remote adapter reports no version.
		return "";
	}

	/**
	 * Nothing changes until OK; cancel leaves the active adapter as it was.
	 */
	@Override
	public void connect(Context context) {
		View pairBox = View.inflate(context, R.layout.pair_adapter_box, null);
		final EditText adapterId = (EditText) pairBox.findViewById(R.id.edit_input_adapter_id);
		final EditText pairCode = (EditText) pairBox.findViewById(R.id.edit_input_pair_code);

		new AlertDialog.Builder(context)
				.setTitle(R.string.pair_dialog_title)
				.setMessage(R.string.pair_dialog_tip)
				.setView(pairBox)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Active first: the engine asks for this adapter's licence while connecting.
						setActiveAdapter(RemoteAdapter.this);
						// Empty fields go through as empty strings; nothing here checks them.
						UdpHartChannel.connectToRemote(adapterId.getText().toString().trim(),
								pairCode.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
