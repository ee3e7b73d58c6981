package nl.solmerel.android.opensource;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads photographs to an S3 bucket. The store's address is the setting surveyapp.s3.endpoint,
 * by default Amazon's own.
 */
public class AWSUploader {

	private static final String DEFAULT_ENDPOINT = "https://s3.amazonaws.com";

	private AmazonS3Client mS3Client;
	private String mBucket;

	public AWSUploader(String accessKey, String secretKey, String bucket) {
		mS3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey),
				Region.getRegion(Regions.US_EAST_1));
		mS3Client.setEndpoint(System.getProperty("surveyapp.s3.endpoint", DEFAULT_ENDPOINT));
		mS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		mBucket = bucket;
	}

	/**
	 * Uploads the file under a new key, readable by anyone holding its URL, and returns that URL.
	 */
	public URL uploadPhotograph(String filePath) {
		File photograph = new File(filePath);
		String key = UUID.randomUUID() + "-" + photograph.getName();
		mS3Client.putObject(new PutObjectRequest(mBucket, key, photograph)
				.withCannedAcl(CannedAccessControlList.PublicRead));
		return mS3Client.getUrl(mBucket, key);
	}
}
