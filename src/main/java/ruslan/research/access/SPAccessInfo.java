/*
 * Holds a user's access data: ID, secret key, algorithm pairs, API and file nodes, email and
 * password hash. It converts this data to and from a Gson JsonObject under fixed keys. toJson and
 * parse(JsonObject) use the same key names, so a toJson result reads back unchanged. The algorithm
 * is kept as a flat int array and written as an array of two-element arrays, and the two parseAlg
 * overloads convert between these forms.
 */
package ruslan.research.access;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class SPAccessInfo {

	private String apiNode, fileNode;
	private String userID, sk;
	// flat list of pairs
	private int[] alg;

	private String email, passHash;

	public SPAccessInfo(String userID, String sk, int[] alg, String apiNode, String fileNode, String email, String passHash) {
		this.userID = userID;
		this.sk = sk;
		this.alg = alg;
		this.apiNode = apiNode;
		this.fileNode = fileNode;
		this.email = email;
		this.passHash = passHash;
	}

	public String getUserID() {
		return userID;
	}

	public String getSk() {
		return sk;
	}

	/**
	 * Returns the internal array itself, so changes made by a caller show up in this object.
	 */
	public int[] getAlg() {
		return alg;
	}

	public String getApiNode() {
		return apiNode;
	}

	public String getFileNode() {
		return fileNode;
	}

	public String getEmail() {
		return email;
	}

	public String getPassHash() {
		return passHash;
	}

	public JsonObject toJson() {
		JsonObject userInfo = new JsonObject();

		userInfo.addProperty("ID", userID);

		userInfo.addProperty("auth_secretKey", sk);

		userInfo.add("auth_algorithm", parseAlg(alg));
		userInfo.addProperty("auth_apiNode", apiNode);
		userInfo.addProperty("auth_fileNode", fileNode);

		userInfo.addProperty("auth_email", email);
		userInfo.addProperty("auth_passwrdHash", passHash);

		return userInfo;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * Takes email and password hash from the JSON itself. The other overload takes them from the
	 * caller, as SPAccessRequest does with the credentials it sent.
	 */
	public static SPAccessInfo parse(JsonObject json) {

		String email = json.get("auth_email").getAsString();
		String passHash = json.get("auth_passwrdHash").getAsString();

		SPAccessInfo accessInfo = parse(json, email, passHash);

		return accessInfo;
	}

	public static SPAccessInfo parse(JsonObject json, String email, String passHash) {

		// Every key must be present. A missing key makes get return null, and the following getAs
		// call throws.
		String userID = json.get("ID").getAsString();
		String apiNode = json.get("auth_apiNode").getAsString();
		String fileNode = json.get("auth_fileNode").getAsString();

		String secretKey = json.get("auth_secretKey").getAsString();
		JsonArray jsonAlg = json.get("auth_algorithm").getAsJsonArray();
		int[] alg = parseAlg(jsonAlg);

		SPAccessInfo accessInfo = new SPAccessInfo(userID, secretKey, alg, apiNode, fileNode, email, passHash);

		return accessInfo;
	}

	/**
	 * The output is always twice the input size. Elements that are not arrays are skipped, but
	 * their slots still exist and stay 0 at the end. For example, [[1,2],5,[3,4]] gives
	 * [1,2,3,4,0,0]. Values after the second in a pair are ignored.
	 */
	public static int[] parseAlg(JsonArray json) throws IllegalArgumentException {

		int len = json.size();

		int[] alg = new int[len * 2];

		int index = 0;

		for (int i = 0; i < len; i++) {

			JsonElement element = json.get(i);

			if (element.isJsonArray()) {

				JsonArray couple = element.getAsJsonArray();

				// A pair with fewer than two numbers aborts the whole conversion.
				if (couple.size() < 2) {

					throw new IllegalArgumentException("Alg array element mast be couple");

				}

				alg[index] = couple.get(0).getAsInt();

				index++;

				alg[index] = couple.get(1).getAsInt();

				index++;

			}

		}

		return alg;
	}

	public static JsonArray parseAlg(int[] alg) throws IllegalArgumentException {

		int len = alg.length;

		// An odd length cannot form pairs. Otherwise [1,2,3,4] becomes [[1,2],[3,4]], and an empty
		// array gives an empty JsonArray.
		if (len % 2 != 0) {

			throw new IllegalArgumentException("Alg len must be (len % 2 == 0)");

		}

		JsonArray array = new JsonArray();

		for (int i = 0; i < len; i += 2) {

			JsonArray couple = new JsonArray();
			couple.add(new JsonPrimitive(alg[i]));
			couple.add(new JsonPrimitive(alg[i + 1]));

			array.add(couple);

		}

		return array;
	}

}
