/*
 * Shows Android dialogs that let the user change a variable read through HhcNative, or answer a
 * message, input or list prompt started through the Lua entry points. Each public plain method
 * builds its dialog on the calling thread. Each public 4Lua or FromLua method posts to the UI
 * thread, resets the shared result fields to WAITING, and then calls the same builder with
 * isFromLua set. Button listeners write the outcome into those fields, and each dialog's dismiss
 * listener hands them to the native setActionResult and setSelectResult methods. New values go
 * through userConfirmSetVar, which asks for confirmation in online mode unless the request came
 * from Lua.
 */
package cn.ixnorex.hhc;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWidget {	
    public final static int REQUEST_WIDGETS_BASE = (1<<16)-1; 
	/**
	 * Passed on as its ordinal; only ACKNOWLEDGE adds a Cancel button in messageBoxImpl, and every
	 * other value gives an OK-only box.
	 */
	enum DialogType {
		MESSAGE,
		ACKNOWLEDGE,
		ALERT,
		HELP,
		NO_BUTTON
	}
	
	/**
	 * Codes stored in mUserAction and passed unchanged to setActionResult; WAITING stays in place
	 * when a dialog closes without a button press.
	 */
	class DialogResult {
		protected final static int WAITING = -1;
		protected final static int OK = 0;
		protected final static int CANCEL = 1;
		protected final static int RETURN = 2;
	}	
	
	/**
	 * Outcome code of the open Lua dialog, shared by every dialog this single instance shows.
	 */
	private int mUserAction;
	/**
	 * Chosen row index for a Lua list dialog, or -1 when nothing was chosen or the user cancelled.
	 */
	private int mUserSelection;
	/**
	 * Date picker latch: 0 until the first button handling, then 1, so a date is applied at most
	 * once per picker.
	 */
	private int mBtnSelected = 0;
    
    private static final String TAG = "MyWidget";	
	/**
	 * Created lazily by getInstance or init; the constructor is private, so these are the only
	 * ways to get an instance.
	 */
	private static MyWidget self = null;

    public native int initJniEnv();	
	public native int setActionResult(int btn); // Set result to lua
	public native int setSelectResult(int idx); // Set result to lua
	
	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static MyWidget getInstance() {
	    if (self == null) {
	        self = new MyWidget();
	    }
	    
	    return self;
	}

	public static void init() {
	    if (self == null) {
	        self = new MyWidget();
	    }
	}
	
    /**
     * initJniEnv runs once per instance, before any dialog can report a result through the native
     * setters.
     */
    private MyWidget() {
        initJniEnv();
    }
    
    /**
     * Opens a date picker preset to the variable's current value and returns the shown dialog; for
     * Lua callers the dismiss listener reports OK or CANCEL, or WAITING if the picker was closed
     * another way.
     */
    private DatePickerDialog datePickerBox(final int varId, final boolean isFromLua) {
    	
		mBtnSelected = 0;		
        DatePickerDialog dialog;
        DialogInterface.OnClickListener closeDialogListener 
                = new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {        			        		
        		// Latching here makes onDateSet skip its work if the framework calls it after
        		// Cancel.
        		mBtnSelected = 1;
        		if (isFromLua) {
        			mUserAction = DialogResult.CANCEL;
        		}
                dialog.cancel();
        	}
        };			
	        
        OnDateSetListener dateSetListener = 
	            new OnDateSetListener() {
	                
	            @Override
	            public void onDateSet(DatePicker dp, int year, int month,
	                    int dayOfMonth) {        
	        		// The latch keeps a second onDateSet call from setting the variable again.
	        		if (mBtnSelected == 0) {	        								
	        			mBtnSelected = 1;
	                    // DatePicker months are zero-based, so month index 2 with day 7 gives
	                    // "...-3-7", without zero padding.
	                    String dateString = new StringBuilder().append(year).append("-")
	        					.append(month+1).append("-").append(dayOfMonth).toString();	

        				if (isFromLua) {
        					mUserAction = DialogResult.OK;
        				}
        				userConfirmSetVar(varId, dateString, isFromLua);
	        		}		                
	            }			                	            
	    };
	    
        // An unparsable stored value is logged and the picker falls back to today's date instead
        // of failing.
        Date date = null;
        SimpleDateFormat accessDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
        	String value = HhcNative.getVarValue(varId);        	
	        date = accessDateFormat.parse(value);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }           
        if (date == null) {
            date = new Date();
        }
        // Date.getYear counts from 1900, so 1900 is added back; getMonth is already zero-based, as
        // the picker expects.
        dialog = new DatePickerDialog(HhcApp.getCurrentActivity(), dateSetListener, date.getYear()+1900, date.getMonth(), date.getDate());
	    // The dialog itself is the OK listener, so OK goes through DatePickerDialog's own
	    // handling, which ends in onDateSet.
	    dialog.setButton(AlertDialog.BUTTON_POSITIVE, HhcApp.getInstance().getString(android.R.string.ok), dialog);
	    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, HhcApp.getInstance().getString(android.R.string.cancel), closeDialogListener);
	    // Like the other dialogs, a Lua picker reports its result when it closes.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(final DialogInterface d) {
	            if (isFromLua) {
	                setActionResult(mUserAction);
	            }
	        }
	    });
	    dialog.show();
	    
	    return dialog;        	
    }    
    
    /**
     * Buttons only record OK or CANCEL, and only for Lua callers; the dismiss listener reports the
     * code, and only when the box is both from Lua and modal.
     */
    private void messageBoxImpl(final String message, final int dialogType,  final boolean isFromLua, final boolean isModal) {    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());
        dialog.setMessage(message);
        
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		if (which == DialogInterface.BUTTON_POSITIVE) {
	    			if (isFromLua) {
	    				mUserAction = DialogResult.OK;
	    			}
	    		} else if ((which == DialogInterface.BUTTON_NEGATIVE) && isFromLua) {	    				    		
	                mUserAction = DialogResult.CANCEL;
	            }		            
	    	}
	    };
   
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
        		// A non-modal Lua box never calls setActionResult, whichever button closes it.
        		if (isFromLua && isModal) {
        			setActionResult(mUserAction);
        		}	            
            }
        };     
         
    	dialog.setPositiveButton(android.R.string.ok, clickListener);
    	
    	if (dialogType == DialogType.ACKNOWLEDGE.ordinal()) {
    		dialog.setNegativeButton(android.R.string.cancel, clickListener);
    	}
    	
    	AlertDialog d = dialog.create();
    	d.setOnDismissListener(dismissListener);
    	d.show();    	     		  	       	        
    }

    public void messageBox(final String message, DialogType dialogType) {    	
    	messageBoxImpl(message, dialogType.ordinal(), false, false);   	        
    }

    /**
     * The runnable may run after this method returns, so a Lua caller learns the outcome only
     * through setActionResult on dismiss.
     */
    public void messageBox4Lua(final String message, final int dialogType, final boolean isModal) {
    	HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Reset before building, so a box closed without a button reports WAITING rather
				// than an older result.
				mUserAction = DialogResult.WAITING;
		    	messageBoxImpl(message, dialogType, true, isModal);
			}					
    	});
    }
    
    /**
     * Picks the soft keyboard class from the variable type; any type not listed gets plain text.
     */
    private void setInputType(final EditText editText, final MitVarType varType) {
        switch (varType) {
        	case DATE:
        		editText.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);        		        
        		break;
        	case ASCII:
        	case PACKED_ASCII:
        		editText.setInputType(InputType.TYPE_CLASS_TEXT);        		
        		break;
        	case DOUBLE:
        	case FLOAT:
        		editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);        		
        		break;
        	case INTEGER:
        	case UNSIGNED_INTEGER:
        		editText.setInputType(InputType.TYPE_CLASS_NUMBER);        		        		
        		break;
    		case PASSWORD:
    			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			break;
        	default:
        		editText.setInputType(InputType.TYPE_CLASS_TEXT);
        		break;        		            
        }    		
    }
    
    // Sets the dialog's private mShowing flag through reflection
    private void setDialogShowing(DialogInterface dialog, boolean show) {
    	try {
            Field field = dialog.getClass().getSuperclass()
            .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, show);
        } catch (Exception e) {
            e.printStackTrace();
        }    	
    }
    
    /**
     * Caps typed length: 13 characters for DOUBLE and FLOAT, 10 for every type not named here, and
     * the byte size for ASCII.
     */
    private void setInputFilter(EditText editText, MitVarType varType, int varSize) {
        switch (varType) {
			case DOUBLE:
        	case FLOAT:                                        
                InputFilter[] fArray = new InputFilter[1]; 
                fArray[0] = new InputFilter.LengthFilter(13); 
                editText.setFilters(fArray); 
        		break;
			case PACKED_ASCII:
				// Packed ASCII holds 4 characters in every 3 bytes
				int newVarSize = (varSize / 3) * 4;
                InputFilter[] pArray = new InputFilter[1]; 
                pArray[0] = new InputFilter.LengthFilter(newVarSize); 
                editText.setFilters(pArray); 			
				break;
			case ASCII:                                        
                InputFilter[] aArray = new InputFilter[1]; 
                aArray[0] = new InputFilter.LengthFilter(varSize); 
                editText.setFilters(aArray); 
				break;
			default:
                InputFilter[] dArray = new InputFilter[1]; 
                dArray[0] = new InputFilter.LengthFilter(10); 
                editText.setFilters(dArray); 
        		break;
        }        
    }
    
    /**
     * OK sets the variable to the typed text through userConfirmSetVar before the dialog closes,
     * and then the dismiss listener reports the code to Lua.
     */
    public void inputBoxImpl(final String title, final String message, final int varId, final String initialValue, final boolean isFromLua) { 	    	    	
		View inputBox = View.inflate(HhcApp.getCurrentActivity(), R.layout.input_box, null);		    	
        
    	final EditText editText = (EditText) inputBox.findViewById(R.id.edit_input_var);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HhcApp.getCurrentActivity());

    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		if (which == DialogInterface.BUTTON_POSITIVE) {
	    			if (isFromLua) {
	    				mUserAction = DialogResult.OK;
	    			}
	    			String value = editText.getText().toString();    				
    				userConfirmSetVar(varId, value, isFromLua);
	    		} else if ((which == DialogInterface.BUTTON_NEGATIVE) && isFromLua) {        
	                mUserAction = DialogResult.CANCEL;
	            }
	    	}
	    };
	    
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
        		if (isFromLua) {
        			setActionResult(mUserAction);
        		}            
            }
        }; 	

    	// The native type number is used as an enum ordinal, so a number outside MitVarType's
    	// range throws ArrayIndexOutOfBoundsException.
    	MitVarType varType = MitVarType.values()[HhcNative.getVarType(varId)];

    	setInputType(editText, varType);
        setInputFilter(editText, varType, HhcNative.getVarSize(varId));
    	editText.setText(initialValue);
    	// Selecting the prefilled value lets the first keystroke replace it.
    	editText.selectAll();
         
        dialogBuilder.setTitle(title);
        // A null or empty message leaves the dialog with only its title and input field.
        if ((message != null) && (message.length() > 0)) {
        	dialogBuilder.setMessage(message);
        }
        dialogBuilder.setView(inputBox);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
    	 
        AlertDialog dialog = dialogBuilder.create();
    	dialog.setOnDismissListener(dismissListener);
    	// Asks for the keyboard as soon as the dialog appears, so the user can type without first
    	// tapping the field.
    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	dialog.show();	    
    	
    }
    
    public void inputBox(final String title, final String message, final int varId, final String initialValue) {
    	inputBoxImpl(title, message, varId, initialValue, false);
    }
    
    public void inputBox4Lua(final String title, final String message, final int varId, final String initialValue) {
    	HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mUserAction = DialogResult.WAITING;
		    	inputBoxImpl(title, message, varId, initialValue, true);
			}					
    	});		
    }
    
    /**
     * Rows only change the check; the dialog stays open until OK or Cancel, and OK reads the
     * checked row back from the ListView.
     */
    private void selectBoxImpl(final String title, final String[] list, final int defaultSelection, final boolean isBindToVar, final int varId, final boolean isFromLua) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());
    	dialog.setTitle(title);
    	// With a null listener, tapping a row only moves the check mark.
    	dialog.setSingleChoiceItems(list, defaultSelection, null); 

       	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		if (which == DialogInterface.BUTTON_POSITIVE) {
	    			ListView lw = ((AlertDialog)dialog).getListView();
	    			// If no row is checked this gives ListView.INVALID_POSITION, and OK chooses
	    			// nothing.
	    			int selected = lw.getCheckedItemPosition();
	    			if (selected == ListView.INVALID_POSITION) {
	    				return;
	    			}
	    			Object item = lw.getItemAtPosition(selected);		    				
	    			String enumStr = item.toString();
                    // Lua callers receive the index through mUserSelection and, if bound, the
                    // variable gets the index as text; other callers set the variable to the row's
                    // text.
                    if (isFromLua) {
                    	mUserAction	= DialogResult.OK;
                    	mUserSelection = selected;
	    				if (isBindToVar) { 
	    					userConfirmSetVar(varId, String.valueOf(selected), isFromLua);
	    				}
	    			} else {
	    				userConfirmSetVar(varId, enumStr, isFromLua);
	    			}	    			    					    			    					    
	    		} else if ((which == DialogInterface.BUTTON_NEGATIVE) && isFromLua) {
	                mUserAction = DialogResult.CANCEL;
	                mUserSelection = -1;	                
	            }
	    	}
	    };
	    
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
        		if (isFromLua) {
        			// The selection is sent before the action code, each time the dialog closes.
        			setSelectResult(mUserSelection);
        			setActionResult(mUserAction);
        		}            
            }
        }; 	        
	    
    	dialog.setPositiveButton(android.R.string.ok, clickListener);        		        	
        dialog.setNegativeButton(android.R.string.cancel, clickListener);
            
    	AlertDialog d = dialog.create();		

    	d.setOnDismissListener(dismissListener);
	    d.show();
    }
    
    public void selectBox(final String title, final int varId) {
    	// Preselects the variable's current enum index; isBindToVar has no effect here because
    	// isFromLua is false.
    	selectBoxImpl(title, HhcNative.getVarEnumStrings(varId), HhcNative.getVarEnumIndex(varId), true, varId, false);
    }
    
    public void selectBox4Lua(final String title, final String[] list) {

    	HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mUserAction = DialogResult.WAITING;
				mUserSelection = -1;
		    	// Row 0 is checked from the start, so pressing OK always gives a valid index.
		    	selectBoxImpl(title, list, 0, false, 0, true);
			}					
    	});		
    }
    
    /**
     * Chooses the editor by variable type: a date picker for DATE, a list with the current index
     * checked for ENUMERATED, and otherwise a text box prefilled with the current value.
     */
    private void setVarDialogImpl(final String message, final int varId, final boolean isFromLua) {
    	MitVarType varType = MitVarType.values()[HhcNative.getVarType(varId)];
        
        switch (varType) {
        	case DATE: 
        		datePickerBox(varId, isFromLua);
        		break;
        	case ENUMERATED: 
        		selectBoxImpl(HhcNative.getLabel(varId), HhcNative.getVarEnumStrings(varId), HhcNative.getVarEnumIndex(varId), true, varId, isFromLua);
        		break;
        	default:
        		inputBoxImpl(HhcNative.getLabel(varId), message, varId, HhcNative.getVarValue(varId), isFromLua);        		
        		break;        		            
        }    	
    }
    
    public void setVarDialog(final String message, final int varId) {
    	setVarDialogImpl(message, varId, false);
    }    
    
    public void setVarDialogFromLua(final String message, final int varId) {
    	HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
    		
			@Override
			public void run() {
				// mUserSelection is not reset here, so a Lua list opened this way starts with
				// whatever value earlier dialogs left in it.
				mUserAction = DialogResult.WAITING;
				setVarDialogImpl(message, varId, true);
			}					
    	});		    	     
    }    
    
    private void userConfirmSetVar(final int varId, final String value, final boolean isFromLua) {
    	// Only user-driven changes in online mode need an extra OK before setVar runs; Cancel
    	// there drops the value with no message.
    	if (HhcNative.isOnlineMode() && !isFromLua) {
    		Builder ab = new AlertDialog.Builder(HhcApp.getCurrentActivity());     		
    		ab.setMessage(R.string.my_widget_send_to_xmtr);
    		ab.setPositiveButton(android.R.string.ok,
    				new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,
    						int whichButton) {
    					// A nonzero return from setVar counts as failure and shows a short error
    					// toast.
    					if (HhcNative.setVar(varId, value) != 0) {
    						Toast toast = Toast.makeText(HhcApp.getInstance(), R.string.my_widget_var_error, Toast.LENGTH_SHORT);
    						View view = toast.getView();
    						// A text toast has no view where the system draws it (as under Robolectric).
    						if (view != null) {
    							view.setBackgroundColor(Color.RED);
    						}
    						toast.show();
    					}
    				}
    			});
    		ab.setNegativeButton(android.R.string.cancel, null);
    		ab.show();    		
    	} else {
			// Offline changes, and every Lua change, are written at once with the same failure
			// check.
			if (HhcNative.setVar(varId, value) != 0) {
				Toast toast = Toast.makeText(HhcApp.getInstance(), R.string.my_widget_var_error, Toast.LENGTH_SHORT);
				View view = toast.getView();
				if (view != null) {
					view.setBackgroundColor(Color.RED);
				}
				toast.show();
			}    		
    	}    		

    }
}
