/*
 * Shows one checkbox per choice of the question and keeps the checked choice names in a set of
 * strings. Each checkbox's tag holds its choice name, so the change listener adds or removes that
 * name and, for required questions, re-evaluates the next button from the boxes' checked state.
 * populateAnswer runs inside the inherited onStart before the boxes are built, so a restored set
 * checks the matching boxes, ignoring case. onAnswers sends the set to the host as a JSON array
 * and stores the set itself on the question.
 */
package nl.solmerel.getsurveyapp.questionfragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;
import nl.solmerel.getsurveyapp.models.Choice;

import org.json.JSONArray;
import org.json.JSONException;

public class MultipleSelect extends QuestionFragment {
    
	  /**
	   * Checked choice names, each counted once. After populateAnswer this is the same set object
	   * held in mQuestion.mAnswer, so later checks change both.
	   */
	  private Set<String> mAnswers = new HashSet<String>();
	  
	  private static final String TAG = MultipleSelect.class.getSimpleName();
	  
    public MultipleSelect() {
    	
    }
    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
	        return inflater.inflate(R.layout.question_multi_select, container, false);
		}
		
		@Override
	public void onAnswers(boolean answered) {
		
		// The set is copied into a JSONArray for the host; HashSet iteration order means the array
		// order need not follow the choice order.
		JSONArray jArr = new JSONArray();
		Iterator<String> iter = mAnswers.iterator();
		while (iter.hasNext()) {
			String answer = iter.next();
			jArr.put(answer);
		}
		if ((mContext instanceof Surveys)) {
			((Surveys)mContext).onAnswered(mQuestion, jArr, answered);
			mQuestion.mAnswer = mAnswers;
		} else {
			 throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
		}
	}
		
	/**
	 * Adds each element as a string; an element that fails getString is logged and skipped while
	 * the rest are still added.
	 */
	private void toSet(JSONArray jsonArr) {
		for (int i = 0; i < jsonArr.length(); i++) {
			try {
				mAnswers.add(jsonArr.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
		

	@Override
	public void onStart() {
		super.onStart();
		
		LinearLayout choiceContainer = (LinearLayout) getView().findViewById(R.id.choice_container);
        // Removing old views first keeps a second onStart from adding a duplicate row of boxes.
        choiceContainer.removeAllViews();
        
        for (int i = 0; i < mQuestion.getChoices().size(); i++) {
            CheckBox button = new CheckBox(mContext);
            Choice choice = mQuestion.getChoices().get(i);
            button.setTag( choice.getName() );
            button.setText( choice.getName() );
            
            // Restored answers are matched ignoring case, and the box is checked before its
            // listener is attached, so restoring does not fire the listener or change the set.
            Iterator<String> iterator = mAnswers.iterator();
            while(iterator.hasNext()) {
            	String answer = iterator.next();
            	if ( answer != null && choice.getName().equalsIgnoreCase(answer) ) {
            		button.setChecked(true);
            	}
            }
            
            setCheckedListener(button);
            choiceContainer.addView(button);
        }
        
      //set the enabler for the next button
      initNextButtonEnabler();
	}
	
	private void setCheckedListener(CheckBox button) {
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				Object tag = buttonView.getTag(); 
				// onStart sets each tag to the choice name as a String; any other tag type is
				// rejected with IllegalArgumentException.
				if (tag instanceof String) {
						String  tagText = tag.toString();
						if (isChecked) {
							mAnswers.add(tagText);
						} else {
							mAnswers.remove(tagText);
						}
				
					//disable next button if there is nothing checked
			        if (mQuestion.getOptions().isRequired()) {
			            setNextButtonEnabledIfAtleastOneSelected();
			        }
				} else {
					throw new IllegalArgumentException("The tag attached to the clicked view should be of type String");
				}
			}

			
		});
	}

	 /**
     * Enables the next button if at least one choice is checked,
     * otherwise disables it
     */
    protected void setNextButtonEnabledIfAtleastOneSelected() {
    	LinearLayout choiceContainer = (LinearLayout) getView().findViewById(R.id.choice_container);
    	// Walks the boxes in order: each unchecked box disables the button, and the first checked
    	// box enables it and stops. For unchecked, checked, unchecked the calls are disable then
    	// enable; all unchecked leaves it disabled; no boxes changes nothing.
    	for (int i = 0; i < choiceContainer.getChildCount(); i++) {
    		CheckBox cb = (CheckBox) choiceContainer.getChildAt(i);
    		if (cb.isChecked()) {
    			setNextButtonEnabled(true);
    			break; //there is atleast one checked
    		} else { //at this point if not checked disable
    			 setNextButtonEnabled(false);
    		}
    	}
	}

	@Override
	protected void initNextButtonEnabler() {
		   if (mQuestion.getOptions().isRequired()) {
	            // A required question starts disabled while the set is empty; an optional one is
	            // always enabled.
	            if (mAnswers == null || mAnswers.size() == 0) {
	                setNextButtonEnabled(false);
	            } else {
	                setNextButtonEnabled(true);
	            }
	        } else {
	            setNextButtonEnabled(true);
	        }
	}

	@Override
	protected void populateAnswer() {
	    if (mQuestion.mAnswer != null) {
	    	    Log.v(TAG, "#populateAnswers type: " + mQuestion.mAnswer);
	    	    // Only a HashSet is accepted as the stored answer; any other type throws a
	    	    // RuntimeException.
	    	    if (mQuestion.mAnswer instanceof HashSet) {
	    	    	mAnswers = (HashSet<String>) mQuestion.mAnswer;
	    	    } else {
	    	    	throw new RuntimeException("Answer type for MultiSelect has change. Previous type was HashSet<?>");
	    	    }
	    }
	}

}
