/*
 * Lets a question require a picture. When the question's options ask for one, a button opens the
 * image picker activity, limited to one image, and the returned URI string becomes the answer.
 * onActivityResult stores that string in mAnswer, shows it in the image view, reports it to the
 * host Surveys activity through onAnswers and enables the next button. The inherited onStart runs
 * populateAnswer first, so an answer saved on mQuestion earlier is restored and shown before this
 * class decides whether the next button starts enabled.
 */
package nl.solmerel.getsurveyapp.questionfragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mustafaferhan.debuglog.DebugLog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import nl.solmerel.getsurveyapp.R;
import nl.solmerel.getsurveyapp.Surveys;
import nl.solmerel.polypicker.ImagePickerActivity;

public class Assignment extends QuestionFragment {

    private static final String TAG = Assignment.class.getSimpleName();

    private View mTakePictureBtn;

    /**
     * Request code checked in onActivityResult to tell the picker's result apart from other
     * activity results.
     */
    private static final int INTENT_REQUEST_GET_IMAGE = 14;

    private ImageView mPhotoImageView;

    /**
     * Answer as a URI string. It is null until a picture is picked or populateAnswer restores one,
     * and that null check decides whether the next button starts enabled.
     */
    private String mAnswer;

	public Assignment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.question_assignment, container, false);
	}
    
	@Override
	public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mPhotoImageView = (ImageView) view.findViewById(R.id.picture_taken);
        mTakePictureBtn = getView().findViewById(R.id.take_picture);		
	}
	
    @Override
    public void onAnswers(boolean answered) {
        // Reports the answer to the host, then copies it onto the question so populateAnswer can
        // restore it when the fragment starts again. A host that is not Surveys gets a
        // ClassCastException.
        if ((mContext instanceof Surveys)) {
            ((Surveys)mContext).onAnswered(mQuestion, mAnswer, answered);
            mQuestion.mAnswer = mAnswer;
        } else {
            throw new ClassCastException(getResources().getString(R.string.exception_host_activity));
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// By this point super.onStart has already run populateAnswer, so mAnswer holds any earlier
		// answer. A restored answer enables the next button outright instead of going through the
		// required check.
		initTakePicture();
		if (mAnswer == null) {
            initNextButtonEnabler();			
		} else {
			setNextButtonEnabled(true);
		}
	}

	/**
	 * Displays the picture that has been taken, downsampled if it is too large
	 */
	private void showImageTakenWithUri() {
        if (mAnswer == null) {
        	Log.e(TAG, "#showImageTaken This is the picture that has been taken: " + mAnswer);
        } else {
    		    Bitmap bitmap = BitmapFactory.decodeFile(mAnswer);
    		    int height = bitmap.getHeight();
    		    int width = bitmap.getWidth();
    			// The first decode is at full size and only reads the dimensions. If either side
    			// exceeds 4096 pixels it decodes again with inSampleSize 2, which halves each
    			// side, e.g. 6000x4000 becomes 3000x2000. Otherwise the view loads the image
    			// itself from the parsed URI.
    			if (height > 4096 || width > 4096 ) {
    					final BitmapFactory.Options options = new BitmapFactory.Options();
    					options.inSampleSize = 2;
    					Bitmap imgbitmap = BitmapFactory.decodeFile(mAnswer, options);
    			        mPhotoImageView.setVisibility(View.VISIBLE);
    			        mPhotoImageView.setImageBitmap(imgbitmap);
    			} else {
    				  DebugLog.i("Works without resize");
    				  mPhotoImageView.setVisibility(View.VISIBLE);
    				  mPhotoImageView.setImageURI(Uri.parse(mAnswer));
    			}
        }
	}
	
	private void initTakePicture() {
		// The button is shown only when the question asks for a picture; otherwise it is hidden
		// and no click listener is attached.
		if (mQuestion.getOptions().needsPicture()) {
    		    mTakePictureBtn.setVisibility(View.VISIBLE);
    		    setOnTakePictureClicked(mTakePictureBtn);
		} else {
			mTakePictureBtn.setVisibility(View.GONE);
		}
	}
	
	private void setOnTakePictureClicked(View takePicture) {
        takePicture.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            		getImage();
            }
        });
    }
	
	private void getImage() {
        Intent intent = new Intent(mContext, ImagePickerActivity.class);
        // A selection limit of 1 means the result holds at most one URI; realtime picture
        // questions restrict the picker to the camera.
        intent.putExtra(ImagePickerActivity.EXTRA_SELECTION_LIMIT, 1);

        if (mQuestion.getOptions().isPictureRealTime() ) {
            intent.putExtra(ImagePickerActivity.EXTRA_SHOW_ONLY_CAMERA, true);
        }
        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGE);
    }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.v(TAG, "#onActivityResult req: " + requestCode);
      // A cancelled result or another request code is ignored and leaves any earlier answer in
      // place.
      if (resultCode == Activity.RESULT_OK
          && requestCode == INTENT_REQUEST_GET_IMAGE) {
          Parcelable[] parcelableUris = data
                  .getParcelableArrayExtra(ImagePickerActivity.EXTRA_IMAGE_URIS);
         
          if (parcelableUris == null) {
              return;
          }

          // Java doesn't allow array casting, this is a little hack
          Uri[] uris = new Uri[parcelableUris.length];
          // The loop below keeps the last URI, which with a limit of one is the only one. An empty
          // array leaves selectedImage null and shows the load error.
          System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
          Uri selectedImage = null;
          if (uris != null) {
              for (Uri uri : uris) {
            	  	  selectedImage = uri;
                  Log.i(TAG, " uri: " + uri);
              }
          }
          if (selectedImage != null) {
        	   mAnswer = selectedImage.toString();
            showImageTakenWithUri();
            // onAnswers(true) pushes the answer to the host as soon as it is picked, not when the
            // user moves on.
            onAnswers(true);
            setNextButtonEnabled(true);
          } else {
        	    showImageLoadError();
          }
      }
  }
	
  private void showImageLoadError() {
    // Clears and hides the preview so no earlier picture stays next to the error message.
    mPhotoImageView.setImageDrawable(null);
    mPhotoImageView.setVisibility(View.GONE);
    Crouton.showText(getActivity(), getString(R.string.error_image_capture), Style.ALERT);
  }
  
	@Override
	protected void initNextButtonEnabler() {
		Log.v(TAG, "#initNextButtonEnabler picture: " + mQuestion.getOptions().needsPicture() + " isReq: " + mQuestion.getOptions().isRequired());
        // Only picture questions change the button here; for other questions its state is left as
        // is. A required picture question with no answer starts with next disabled.
        if (mQuestion.getOptions().needsPicture()) {
            if (mQuestion.getOptions().isRequired() && mAnswer == null) {
                setNextButtonEnabled(false);
            } else {
                setNextButtonEnabled(true);
            }
        }
	}

	@Override
	protected void populateAnswer() {
		if (mQuestion.mAnswer != null) {
			mAnswer = mQuestion.mAnswer.toString();
			showImageTakenWithUri();
		}
	}
	
}
