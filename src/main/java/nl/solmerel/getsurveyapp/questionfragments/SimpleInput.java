/*
 * Collects a typed answer in an EditText whose keyboard follows the question's input type: number,
 * tel, date or text. A date question takes no typing: a touch opens a date picker and then a time
 * picker, and the chosen values are formatted into a string kept in mDateAnswer and shown in the
 * field. onAnswers reports mDateAnswer for date questions and the field text otherwise, and stores
 * it on the question. For required questions a text watcher keeps the next button enabled only
 * while the field holds text.
 */
package nl.solmerel.getsurveyapp.questionfragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.mustafaferhan.debuglog.DebugLog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;

public class SimpleInput extends QuestionFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener  {

	/**
	 * Date parts picked in onDateSet and read in onTimeSet; mMonth is zero-based, as the picker
	 * gives it.
	 */
	private int mDay;

	private int mYear;

	private int mMonth;

	/**
	 * Answer for date questions, set by onTimeSet or populateAnswer.
	 */
	private String mDateAnswer;
	
	EditText mAnswerEditText;
	
    /**
     * Keeps a run of touch events from opening more than one picker; cleared when setAnswerInUI
     * writes a value.
     */
    private boolean mDatePickerShown = false;

	
	public SimpleInput() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState); 
        return inflater.inflate(R.layout.question_input, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up here because the view exists by now, and onStart, which uses the field, comes
		// later.
		mAnswerEditText = (EditText) getView().findViewById(R.id.simple_answer);
	}
	   
    @Override
    public void onPause() {
        super.onPause();
    }
	
    private void initEditTextOnClicked() {
        mAnswerEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the field gets no focus or keyboard; only
                // a touch while the flag is false opens the picker.
                if(!mDatePickerShown) {
                    showDateTimePicker();
                    mDatePickerShown = true;
                }
                return true;
            }
        });

    }
    
    private void showDateTimePicker() {
        Calendar calendar = Calendar.getInstance();
        // Starts on today's date and cannot be cancelled, so the user must pick a date, which
        // leads to the time picker through onDateSet.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        datePickerDialog.setCancelable(false);
        datePickerDialog.show(getFragmentManager(), "DATEPICKER_TAG");
    }
    
	@Override
	public void onAnswers(boolean answered) { 
        if ((mContext instanceof Surveys)) {
        		// Date answers come from mDateAnswer and ignore the field text. The value stays
        		// null until a time has been picked or populateAnswer restores an earlier answer.
        		if (mQuestion.getInputType().equalsIgnoreCase("date")){
                    ((Surveys)mContext).onAnswered(mQuestion, mDateAnswer, answered);
                    mQuestion.mAnswer = mDateAnswer;
        		}
        		else {
            		String answer = mAnswerEditText.getText().toString();
            		((Surveys)mContext).onAnswered(mQuestion, answer, answered);
            		mQuestion.mAnswer = answer;	
        		}
        }	
        else {
            throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
        }

	}
	
	@Override
	public void onStart() {
		super.onStart();
	 // set the enabler for the next button
        if (mQuestion.getOptions().isRequired()) {
        		initNextButtonEnabler();
        } else {
            setNextButtonEnabled(true);
        }
        
        setKeyboardType();
        
        // The touch-to-pick behaviour is attached only for date inputs; other fields take typing
        // as usual.
        if (mQuestion.getInputType().equalsIgnoreCase("date")) {
        		initEditTextOnClicked();
        }
	}
	
	private void setKeyboardType() {
		// An empty or null input type leaves the field with its layout defaults.
		if (!TextUtils.isEmpty(mQuestion.getInputType())) {
			if (mQuestion.getInputType() == null) {
				return;
			}
			if ( (mQuestion.getInputType()).equalsIgnoreCase("number") ) {
				// Number input accepts digits with a decimal point.
				mAnswerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if ( (mQuestion.getInputType()).equalsIgnoreCase("tel") ) {
				mAnswerEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ((mQuestion.getInputType()).equalsIgnoreCase("date")) {
	                // Date fields keep their input type and only have the soft keyboard hidden,
	                // since the value comes from the pickers.
	                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(mAnswerEditText.getWindowToken(), 0);
            } else if ((mQuestion.getInputType()).equalsIgnoreCase("text")) {
            		// Text answers become multi-line, starting at the top-left with 5 pixels of
            		// padding.
            		mAnswerEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                mAnswerEditText.setGravity((Gravity.TOP|Gravity.LEFT));
                mAnswerEditText.setPadding(5, 5, 5, 5);
			}
		}
	}
	
    public void setAnswerInUI(String time) {
        // An empty value leaves the field text unchanged, but the picker flag is still cleared so
        // the next touch can open the picker again.
        if (!TextUtils.isEmpty(time)) {
            mAnswerEditText.setText(time);
        }
        mDatePickerShown = false;
    }
	
    @Override
    protected void initNextButtonEnabler() {
        // Initial state: enabled only when the question is required and the field already holds
        // text, e.g. an answer restored by populateAnswer during super.onStart.
        if (mAnswerEditText.getText().toString() != null && mAnswerEditText.getText().toString().length() > 0 &&  mQuestion.getOptions().isRequired()) {
            setNextButtonEnabled(true);
        } else {
            setNextButtonEnabled(false);
        }

	  	 //enable the next button only while the text field isn't empty
  		mAnswerEditText.addTextChangedListener(new TextWatcher() {
  			
  				@Override
  				public void onTextChanged(CharSequence s, int start, int before, int count) {
  		  	 	
  					// Same rule on every edit: clearing the field disables next, and typing one
  					// character enables it.
  					if (s != null && s.length() > 0 && mQuestion.getOptions().isRequired()) {
  						setNextButtonEnabled(true);
  					} else {
  						setNextButtonEnabled(false);
  					}
  				}
  				
  				@Override
  				public void beforeTextChanged(CharSequence s, int start, int count,
  						int after) {
  					
  				}
  				
  				@Override
  				public void afterTextChanged(Editable s) {
  					
  				}
  			});
	}

	@Override
	protected void populateAnswer() {
        if (mQuestion.mAnswer != null) {
        		// Restores both the field and mDateAnswer, so a date question reports its earlier
        		// value again even if no picker is opened.
        		mAnswerEditText.setText(mQuestion.mAnswer.toString());
        		mDateAnswer = mQuestion.mAnswer.toString();
        }
	}

	
	//DATE TIME PICKER LOGIC
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
	    mDay = day;
	    mYear = year;
	    mMonth = month;
	    Calendar calendar = Calendar.getInstance();
	    // The time picker starts at the current hour and minute.
	    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
	    timePickerDialog.setCancelable(false);
	    timePickerDialog.show(getFragmentManager(), "TAG_TIME");
	    
	    // The month gets +1 because the picker's month is zero-based, and nothing is zero-padded,
	    // so month index 2 and day 5 end in "-3-5". The date alone stays in the field until a time
	    // is picked.
	    String dateInString = Integer.toString(year) + "-" + Integer.toString((month + 1)) + "-" + Integer.toString(day);
	    		setAnswerInUI(dateInString);
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	    // Builds "year-month-day hour:minute:00" with no padding, e.g. hour 9 and minute 5 give
	    // "9:5:00". The field shows it only if parsing succeeds; on ParseException the error is
	    // logged and the field keeps the date-only text.
	    String myDate = Integer.toString(mYear) + "-" + Integer.toString((mMonth + 1)) + "-" + Integer.toString(mDay) + " " + Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
        try {
            sdf.parse(myDate);
            setAnswerInUI(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
            DebugLog.i(e.getMessage());
        }
	    // mDateAnswer is set whether or not parsing succeeded.
	    mDateAnswer = myDate;
	    DebugLog.i(" final Date: " + mDateAnswer);
	}

}
