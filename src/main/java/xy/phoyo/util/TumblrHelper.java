/*
 * Connects the application to a Tumblr account through OAuth 1.0a and uses the stored tokens to
 * upload images and look up their download links. Authorization takes two calls in order.
 * initializeClientConfiguration gets a request token and passes the authorization URL to
 * MiscUtils.openWebPage. finalizeClientConfiguration then trades that token and the user's
 * verifier for an access token, saves it to a properties file and selects the account's first
 * blog. The blog and upload methods each rebuild the OAuth service, reload that file and read the
 * selected blog name and URL patterns from shared static configuration. Failures surface as
 * UnexpectedError or StandardError.
 */
package xy.phoyo.util;

import com.github.scribejava.apis.TumblrApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;

public class TumblrHelper {

	// @formatter:off

	private static final String API_KEY = "YOUR_TUMBLR_API_KEY";
	private static final String API_SECRET = "YOUR_TUMBLR_API_SECRET";
	/**
	 * Sole home of the saved access token: written by storeAccessToken, read by
	 * getStoredAccessToken, and its existence is one half of isClientConfigured.
	 */
	private static final String TOKENS_FILE_PATH = TheConstants.workDirectoryPath + "/.tumblrTokens";

	/**
	 * Overwrites any earlier token file; the key names must match those read back in
	 * getStoredAccessToken.
	 */
	private static void storeAccessToken(OAuth1AccessToken accessToken) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		properties.setProperty("access_token", accessToken.getToken());
		properties.setProperty("access_token_secret", accessToken.getTokenSecret());
		try (FileOutputStream out = new FileOutputStream(TOKENS_FILE_PATH))
		{
			properties.store(out, "OAuth Tokens");
		}
	}
	/**
	 * Throws FileNotFoundException before authorization has finished; a missing key yields null
	 * from getProperty, which is passed into the token unchanged.
	 */
	private static OAuth1AccessToken getStoredAccessToken() throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(TOKENS_FILE_PATH))
		{
			properties.load(in);
		}
		String accessTokenString = properties.getProperty("access_token");
		String accessTokenSecretString = properties.getProperty("access_token_secret");
		return new OAuth1AccessToken(accessTokenString, accessTokenSecretString);
	}

	/**
	 * First authorization step; the caller must keep the returned request token and hand it, with
	 * the verifier the user obtains, to finalizeClientConfiguration.
	 */
	public static OAuth1RequestToken initializeClientConfiguration() {
		try
		{
			OAuth10aService service = new ServiceBuilder(API_KEY)
				.apiSecret(API_SECRET)
				.callback(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.oauthCallbackURL)
				.build(TumblrApi.instance());
			OAuth1RequestToken requestToken = service.getRequestToken();
			String authUrl = service.getAuthorizationUrl(requestToken);
			MiscUtils.openWebPage(authUrl);
			return requestToken;
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
	}
	/**
	 * Second authorization step, which exchanges the request token and verifier for a long-lived
	 * access token and persists it.
	 */
	public static void finalizeClientConfiguration(OAuth1RequestToken requestToken, String oauthVerifier) {
		try
		{
			OAuth10aService service = new ServiceBuilder(API_KEY)
				.apiSecret(API_SECRET)
				.callback(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.oauthCallbackURL)
				.build(TumblrApi.instance());
			OAuth1AccessToken accessToken = service.getAccessToken(requestToken, oauthVerifier);
			storeAccessToken(accessToken);
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
		// Runs after storeAccessToken because getBlogNames reads the token back from the file.
		// Blogs ["a", "b"] select "a"; an account with none leaves an empty name, so
		// isClientConfigured stays false even though tokens exist.
		List<String> blogNames = getBlogNames();
		if (blogNames.size() == 0)
			TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = "";
		else
			TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = blogNames.get(0);
	}
	/**
	 * If the deletion throws, the selected blog name is left as it was.
	 */
	public static void unconfigureClient() {
		try
		{
			FileUtils.delete(new File(TOKENS_FILE_PATH));
		}
		catch (Exception e)
		{
			throw new StandardError("Failed to reset Tumblr client configuration: " + e.toString(), e);
		}
		TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = "";
	}
	/**
	 * Both a token file and a non-empty blog name are needed, since the upload URLs embed the blog
	 * name.
	 */
	public static boolean isClientConfigured() {
		if (!new File(TOKENS_FILE_PATH).exists())
			return false;
		if (TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName.length() == 0)
			return false;
		return true;
	}
	/**
	 * Collects response.user.blogs[i].name in the order the API returns them; a missing field
	 * throws a JSONException that ends up wrapped in UnexpectedError.
	 */
	public static List<String> getBlogNames() {
		try
		{
			OAuth10aService service = new ServiceBuilder(API_KEY)
				.apiSecret(API_SECRET)
				.callback(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.oauthCallbackURL)
				.build(TumblrApi.instance());
			OAuth1AccessToken accessToken = getStoredAccessToken();
			OAuthRequest infosRequest = new OAuthRequest(Verb.GET, TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.userInfoRequestURL);
			service.signRequest(accessToken, infosRequest);
			Response infosResponse = service.execute(infosRequest);
			String infosResponseBody = infosResponse.getBody();
			JSONObject jsonObject = new JSONObject(infosResponseBody);
			JSONArray blogs = jsonObject.getJSONObject("response")
				.getJSONObject("user")
				.getJSONArray("blogs");
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < blogs.length(); i++)
			{
				JSONObject blog = blogs.getJSONObject(i);
				result.add(blog.getString("name"));
			}
			return result;
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
	}
	/**
	 * Posts the image as a multipart photo post to the selected blog and returns the new post's
	 * id_string, which getPostImageDownloadLink accepts.
	 */
	public static String uploadAndGetPostId(File imageFile) {
		try
		{
			OAuth10aService service = new ServiceBuilder(API_KEY)
				.apiSecret(API_SECRET)
				.callback(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.oauthCallbackURL)
				.build(TumblrApi.instance());
			OAuth1AccessToken accessToken = getStoredAccessToken();
			// MessageFormat puts the blog name in place of {0}, so a pattern ".../blog/{0}/post"
			// with blog "myblog" gives ".../blog/myblog/post".
			String url = MessageFormat.format(
				TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.uploadToBlogURLPattern,
				TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName);
			try (CloseableHttpClient httpClient = HttpClients.createDefault())
			{
				HttpPost uploadFile = new HttpPost(url);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addPart("data", new FileBody(imageFile));
				builder.addPart("type", new StringBody("photo", ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
				builder.addPart("caption",
					new StringBody(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.uploadPostDescription,
						ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
				HttpEntity multipart = builder.build();
				uploadFile.setEntity(multipart);
				// Exists only to produce an OAuth signature for this URL. Because it carries no
				// body, the multipart fields are not part of the signature. The Authorization
				// header is then copied onto the Apache request that actually sends the file.
				OAuthRequest OAuthRequest = new OAuthRequest(Verb.POST, url);
				service.signRequest(accessToken, OAuthRequest);
				uploadFile.setHeader("Authorization", OAuthRequest.getHeaders().get("Authorization"));
				try (CloseableHttpResponse response = httpClient.execute(uploadFile))
				{
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)))
					{
						StringBuilder responseString = new StringBuilder();
						String line;
						// Lines are joined without separators, which is harmless for a JSON body.
						while ((line = reader.readLine()) != null)
							responseString.append(line);
						JSONObject jsonResponse = new JSONObject(responseString.toString());
						// A body lacking "response" counts as failure; the UnexpectedError thrown
						// here is caught below and wrapped once more.
						if (jsonResponse.has("response"))
							return jsonResponse.getJSONObject("response").getString("id_string");
						else
							throw new UnexpectedError("Failed to upload the image: " + jsonResponse);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
	}
	/**
	 * Fills the post-info pattern with the blog name as {0} and the post id as {1}. It returns the
	 * original_size URL of the first photo of the first post found.
	 */
	public static String getPostImageDownloadLink(String postId) {
		try
		{
			OAuth10aService service = new ServiceBuilder(API_KEY)
				.apiSecret(API_SECRET)
				.callback(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.oauthCallbackURL)
				.build(TumblrApi.instance());
			String postUrl = MessageFormat.format(
				TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.blogPostInfoURLPattern,
				TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName, postId);
			OAuthRequest getRequest = new OAuthRequest(Verb.GET, postUrl);
			OAuth1AccessToken accessToken = getStoredAccessToken();
			service.signRequest(accessToken, getRequest);
			// try-with-resources closes the ScribeJava response once its body has been read.
			try (Response postResponse = service.execute(getRequest))
			{
				String postResponseBody = postResponse.getBody();
				JSONObject postJsonResponse = new JSONObject(postResponseBody);
				if (postJsonResponse.has("response"))
				{
					JSONObject postDetails = postJsonResponse.getJSONObject("response").getJSONArray("posts").getJSONObject(0);
					return postDetails.getJSONArray("photos").getJSONObject(0).getJSONObject("original_size").getString("url");
				}
				else
					throw new UnexpectedError("Failed to get post image dowload link: " + postJsonResponse);
			}
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
	}

	// @formatter:on

}
