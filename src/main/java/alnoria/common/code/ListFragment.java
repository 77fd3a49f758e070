/*
 * A fragment that shows a dictionary word list with a search box or an edit toolbar above it, tied
 * to a parent DictActivity and its BisObject. onCreateView inflates the layout and checks whether
 * any activity can handle speech recognition. It then calls SettingControl, which attaches a
 * DictArrayAdapter to the list and wires the buttons according to mDictActivity.mDictType. Typing
 * starts a background thread that calls lookUpWord; the thread then posts UpdateLookingUp to the
 * main-thread Handler, which scrolls the list to the returned position. onPause saves the word and
 * scroll position to a SharedPreferences file for each type, and onResume restores them without
 * starting a lookup.
 */
package alnoria.common.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import en.ur.alnoria.R;

public class ListFragment extends Fragment {
  // to get Voice Recognition
  private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

  // state of the background word lookup
  private Handler mHandler = new Handler();
  /**
   * Written by the lookup thread and read by UpdateLookingUp once the thread posts it.
   */
  private int mItemPos = 0;
  /**
   * True while a lookup thread runs, so onTextChanged starts no second thread; the running thread
   * picks up newer text through sSearchingWord instead.
   */
  private boolean bLookingUp = false;

  /**
   * Edit mode applies only to dictionary types other than 0 and 1: it shows the cancel and
   * delete-all buttons and hides the enter-edit button.
   */
  public boolean mbEditMode = false;

  // set when voice recognition is available
  private boolean bCheckVoice = false;

  /**
   * Kept so the getView override can return the layout during onCreateView, before the fragment's
   * own view is set; SettingControl relies on this.
   */
  public View RootView;
  // set while the text is changed from code, so no lookup is started
  private boolean bTextUpdateByList = false;
  public DictActivity mDictActivity;
  public BisObject mBisObject;
  private DictArrayAdapter mAdapter;
  /**
   * Latest lowercased search text. It is shared between the UI thread and the lookup thread, and
   * onPause saves it.
   */
  private String sSearchingWord;
  private String VoiceResult = "";      // keeps the recognition result

  /**
   * Fills in the missing references in order (parent fragment, then its BisObject, then the
   * adapter), because each step needs the one before; then it wires the list and buttons only once
   * all three exist and a view is available.
   */
  public void SettingControl() {
    if (mDictActivity == null) {
      mDictActivity = (DictActivity)this.getParentFragment();
    }
    if ((mBisObject == null) && (mDictActivity != null)) {
      mBisObject = mDictActivity.mBisObject;
    }
    if ((mAdapter == null) && (mBisObject != null)  && (mDictActivity != null)) {
      // The adapter starts from a one-element array whose single entry is null.
      String Search[] = new String[1];
      mAdapter = new DictArrayAdapter(mDictActivity.getActivity().getBaseContext(),
                                            Search,
                                            mBisObject,
                                            mDictActivity);
    }
    if ((mAdapter != null) && (mDictActivity != null) && (mBisObject != null)) {
      if (getView() != null) {
        ListView lv = getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
        if (lv != null) {
          lv.setAdapter(mAdapter);
          // A tap forwards only the row position; the parent resolves it to an entry in
          // showDetailForItem.
          lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              if (mDictActivity != null) {
                mDictActivity.showDetailForItem(position);
              }
            }
          });
        }
        // Setting for Button Layouts
        View layout1 = getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_height_material));
        View layout2 = getView().findViewById(Const.GetResource(R.dimen.abc_alert_dialog_button_bar_height));
        // Types 0 and 1 get the search layout (layout2 hidden); every other type hides layout1 and
        // shows the edit buttons in layout2.
        if ((mDictActivity.mDictType == 0) || (mDictActivity.mDictType == 1)) {
          if (layout2 != null) {
            layout2.setVisibility(View.GONE);
          }
          EditText et = getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
          if (et != null) {
            // The keyboard's action key sends the search action handled below.
            et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            if (mDictActivity.mDictType == 1) {
              // Type 1 right-aligns the typed text.
              et.setGravity(Gravity.RIGHT);
            }
            et.addTextChangedListener(new TextWatcher() {
              public void afterTextChanged(Editable s) {
              }

              public void beforeTextChanged(CharSequence s, int start, int count,
                                            int after) {
              }

              public void onTextChanged(CharSequence s, int start, int before,
                                        int count) {
                // Skipped while the text is being set from code with prevention on, so a
                // programmatic change starts no lookup.
                if (!bTextUpdateByList) {
                  String sSearchText = s.toString().toLowerCase();
                  sSearchingWord = sSearchText;
                  // Only one lookup thread runs at a time; a change made during a lookup is
                  // handled by the loop below.
                  if (!bLookingUp) {
                    // look up again until the searched word stops changing
                    new Thread() {
                      public void run() {
                        String sText = "";
                        bLookingUp = true;
                        // Repeats until sSearchingWord still refers to the string just looked up.
                        // For example, if "c", "ca" and "cat" arrive quickly, the thread looks up
                        // "c", then finds "cat" and looks that up, then stops, posting a single
                        // scroll.
                        while (sText != sSearchingWord) {
                          sText = sSearchingWord;
                          mItemPos = (int) mBisObject.lookUpWord(sText, mDictActivity.mDictType, new boolean[1]);
                        }
                        bLookingUp = false;
                        // The scroll is posted to the Handler because the ListView is touched only
                        // on the main thread.
                        mHandler.post(UpdateLookingUp);
                      }
                    }.start();
                  }
                }
              }
            });
            // Handles the keyboard's search key by handing the typed word to the parent's
            // SearchText. Returning false leaves the event unconsumed.
            et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                  EditText et = getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
                  if (et != null) {
                    String sText = et.getText().toString();
                    // An empty box starts no search.
                    if ((sText != null) && (sText.length() > 0)) {   // only process when word is not empty
                      mDictActivity.msSelection = sText;
                      mDictActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          mDictActivity.SearchText(mDictActivity.msSelection);
                        }
                      });
                    }
                  }
                }
                return false;
              }
            });
          }

          ImageButton ib = getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_overflow_material));
          if (ib != null) {
            // bCheckVoice is set in onCreateView before this runs, so the microphone appears only
            // when a recognizer activity exists.
            if (bCheckVoice) {
              ib.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View v) {
                  VoiceRecognise();
                }
              });
            } else {
              ib.setVisibility(View.GONE);
            }
          }
          ib = getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_19));
          if (ib != null) {
            ib.setOnClickListener(new ImageButton.OnClickListener() {
              public void onClick(View v) {
                // The one-argument UpdateEditBox suppresses the lookup, so clearing the box leaves
                // the list where it is.
                UpdateEditBox("");
              }
            });
          }
        } else {
          if (layout1 != null) {
            layout1.setVisibility(View.GONE);
          }
          if (layout2 != null) {
            layout2.setVisibility(View.VISIBLE);
          }

          // The visibility of these three buttons follows mbEditMode, matching what ChangeEditMode
          // sets later.
          ImageButton ib = getView().findViewById(Const.GetResource(R.dimen.abc_cascading_menus_min_smallest_width));
          if (ib != null) {
            if (!mbEditMode) {
              ib.setVisibility(View.GONE);
            } else {
              ib.setVisibility(View.VISIBLE);
            }
            ib.setOnClickListener(new ImageButton.OnClickListener() {
              public void onClick(View v) {
                //to cancel edit mode and return status back to normal
                ChangeEditMode(false);
              }
            });
          }
          ib = getView().findViewById(Const.GetResource(R.dimen.abc_button_padding_vertical_material));
          if (ib != null) {
            if (!mbEditMode) {
              ib.setVisibility(View.VISIBLE);
            } else {
              ib.setVisibility(View.GONE);
            }
            ib.setOnClickListener(new ImageButton.OnClickListener() {
              public void onClick(View v) {
                //to switch to edit mode
                ChangeEditMode(true);
              }
            });
          }
          ib = getView().findViewById(Const.GetResource(R.dimen.abc_button_inset_horizontal_material));
          if (ib != null) {
            if (!mbEditMode) {
              ib.setVisibility(View.GONE);
            } else {
              ib.setVisibility(View.VISIBLE);
            }
            ib.setOnClickListener(new ImageButton.OnClickListener() {
              public void onClick(View v) {
                DeleteAll();
              }
            });
          }
        }
        // end of "Setting for Button Layouts"
      }
    }
  }


  // starts voice recognition directly
  protected void VoiceRecognise() {
    // Requests free-form recognition with a minimum input length of 3000 ms; the result comes back
    // to onActivityResult under request code 1234.
    Intent SaidItVoiceIntent = new Intent(
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    SaidItVoiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    SaidItVoiceIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000L);
    VoiceResult = "";
    SaidItVoiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now");
    startActivityForResult(SaidItVoiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if ((requestCode == VOICE_RECOGNITION_REQUEST_CODE)
            && (resultCode == Activity.RESULT_OK)) {
      // Only the first entry of the recognizer's result list is used.
      ArrayList<String> thingsYouSaid = data
              .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      VoiceResult = thingsYouSaid.get(0);
      Handler handler = new Handler();
      // After a 100 ms delay the text is set with prevention off, so the spoken word starts a
      // lookup exactly as typing would.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          UpdateEditBox(VoiceResult, false);
        }
      }, 100);
    } else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
      showToastMessage("Audio Error");
    } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
      showToastMessage("Client Error");
    } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
      showToastMessage("Network Error");
    } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
      showToastMessage("No Match");
    } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
      showToastMessage("Server Error");
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  void showToastMessage(String sMessage) {
    android.widget.Toast.makeText(getActivity(), sMessage, android.widget.Toast.LENGTH_SHORT).show();
  }



  /**
   * Lets the parent set its references before the view is built; otherwise SettingControl finds
   * the parent through getParentFragment.
   */
  public void SetupListFragment(DictActivity dictact) {
    mDictActivity = dictact;
    mBisObject = mDictActivity.mBisObject;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    RootView = inflater.inflate(Const.GetResource(R.attr.actionBarSize), container, false);

    // check whether voice recognition is available
    if (getActivity() != null) {
      PackageManager pm = getActivity().getPackageManager();
      List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
              RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
      // Any activity able to handle ACTION_RECOGNIZE_SPEECH turns the microphone button on.
      if (activities.size() != 0) {
        bCheckVoice = true;
      }
    }
    // The check above comes first, so that SettingControl shows the microphone button.
    SettingControl();
    // Set after setup so RefreshIconsStatus only redraws once the list exists.
    m_bWindowCreated = true;

    return RootView;
  }

  @Override
  public View getView() {
    // Falls back to RootView whenever the fragment's own view is null, so view lookups also work
    // during onCreateView.
    View vv = super.getView();
    if (vv == null) {
      vv = RootView;
    }
    return vv;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    View lvw = this.getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
    if ((mDictActivity != null) && (lvw != null)) {
      ListView lst = (ListView)lvw;
      int iSelection = lst.getFirstVisiblePosition();
      // Save scroll Position
      View v = lst.getChildAt(0);
      // The pixel offset of the first visible row from the list's top, or 0 for an empty list. For
      // example, row 12 scrolled up by 30 px saves 12 and -30, and onResume's
      // setSelectionFromTop(12, -30) restores exactly that.
      int top = (v == null) ? 0 : v.getTop();
      // One preferences file per dictionary type ("ListFrag" + prefix), so each type restores its
      // own word and scroll position.
      SharedPreferences pre = mDictActivity.getActivity().getSharedPreferences("ListFrag" + mDictActivity.getTypePrefix(), Context.MODE_PRIVATE);
      SharedPreferences.Editor edt = pre.edit();
      edt.putString("Searching_Word", sSearchingWord);
      edt.putInt("Visible_Item", iSelection);
      edt.putInt("Scroll_Top", top);
      // commit writes the values synchronously before the fragment goes on pausing.
      edt.commit();
    }
  }

  @Override
  public void onResume() {
    Log.d("Resume checking", "ListFragment Start");
    super.onResume();

    Log.d("Resume checking", "ListFragment End");

    // always start in normal mode
    mbEditMode = false;

    // The saved scroll position is restored first; the word is then put back with
    // bTextUpdateByList set, so no lookup scrolls the list away from it.
    View lvw = this.getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
    if ((mDictActivity != null) && (lvw != null)) {
      ListView lst = (ListView) lvw;
      SharedPreferences pre = mDictActivity.getActivity().getSharedPreferences("ListFrag" + mDictActivity.getTypePrefix(), Context.MODE_PRIVATE);
      lst.setSelectionFromTop(pre.getInt("Visible_Item", 0), pre.getInt("Scroll_Top", 0));
      sSearchingWord = pre.getString("Searching_Word", "");
      EditText et = this.getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
      if (et != null) {
        // setText calls onTextChanged synchronously, so the flag only needs to hold around this
        // one call.
        bTextUpdateByList = true;
        et.setText(sSearchingWord);
        bTextUpdateByList = false;
      }
    }
  }

  // flag to record if window is already created
  private boolean m_bWindowCreated = false;

  // redraws the list so the item icons show the current status
  public void RefreshIconsStatus() {
    // requireView goes through the getView override, so RootView also counts here.
    if (m_bWindowCreated) {
      View lvw = requireView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
      if (lvw != null) {
        ListView lsv = (ListView) lvw;
        lsv.invalidateViews();
      }
    }
  }

  /**
   * Switches the three edit-mode buttons between the two states and redraws the rows so their
   * icons match the new mode.
   */
  public void ChangeEditMode(boolean bEdit) {
    mbEditMode = bEdit;

    ImageButton ib1 = getView().findViewById(Const.GetResource(R.dimen.abc_cascading_menus_min_smallest_width));
    ImageButton ib2 = getView().findViewById(Const.GetResource(R.dimen.abc_button_inset_horizontal_material));
    ImageButton ib3 = getView().findViewById(Const.GetResource(R.dimen.abc_button_padding_vertical_material));

    if (mbEditMode) {
      if (ib1 != null) {
        ib1.setVisibility(View.VISIBLE);
      }
      if (ib2 != null) {
        ib2.setVisibility(View.VISIBLE);
      }
      if (ib3 != null) {
        ib3.setVisibility(View.GONE);
      }
    } else {
      if (ib1 != null) {
        ib1.setVisibility(View.GONE);
      }
      if (ib2 != null) {
        ib2.setVisibility(View.GONE);
      }
      if (ib3 != null) {
        ib3.setVisibility(View.VISIBLE);
      }
    }
    RefreshIconsStatus();
  }

  private boolean bDeleteAllConfirming = false;

  /**
   * Deleting needs two presses within one second while in edit mode: the first shows a toast and
   * arms bDeleteAllConfirming, and a second press before the delayed reset clears all entries of
   * the current type.
   */
  protected void DeleteAll(){
    if ((mbEditMode) && (mBisObject != null) && (mDictActivity != null)) {
      if (!bDeleteAllConfirming) {
        Context context = mDictActivity.getActivity().getApplicationContext();
        android.widget.Toast.makeText(context, mDictActivity.getResources().getString(Const.GetResource(R.string.pressAgainToDeleteAll)),
                android.widget.Toast.LENGTH_SHORT).show();
        bDeleteAllConfirming = true;
        new Handler().postDelayed(new Runnable() {
          public void run() { bDeleteAllConfirming=false; }
        }, 1000L);
      } else {
        mBisObject.DeleteAll(mDictActivity.mDictType);
        // The parent is told to refresh after the deletion so its other views stop showing the
        // removed entries.
        mDictActivity.RefreshFavoriteStatus();
      }
    }
  }

  // Updates the Edit Box from outside this fragment
  public void UpdateEditBox(String sText, boolean bPrevent) {
    // With bPrevent true the change starts no lookup. sSearchingWord is updated either way, so
    // onPause saves the new text.
    View vv = getView();
    if (vv != null) {
      EditText et = vv.findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
      if (et != null) {
        bTextUpdateByList = bPrevent;
        et.setText(sText);
        sSearchingWord = sText;
        bTextUpdateByList = false;
      }
    }
  }

  /**
   * Sets the text without starting a lookup.
   */
  public void UpdateEditBox(String sText) {
    UpdateEditBox(sText, true);
  }

  /**
   * Runs on the main thread after a lookup ends and scrolls the list to the position lookUpWord
   * returned.
   */
  private Runnable UpdateLookingUp = new Runnable() {
    public void run() {
      View vv = getView();
      if (vv != null) {
        ListView ls = vv.findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
        if (ls != null) {
          ls.setSelection(mItemPos);
        }
      }
    }
  };

}
