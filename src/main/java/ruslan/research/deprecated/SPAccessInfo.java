/*
 * Holds the credentials and endpoints for one account and converts them to and from a flat
 * JsonObject. The JsonObject constructor reads the same keys that toJson writes, so toJson output
 * can be read back as long as no field is null. The algorithm list is kept as a flat int array of
 * pairs, and the two parseAlg overloads convert it to and from a JSON array of two-element arrays.
 * The static parse only inspects the same keys.
 */
package ruslan.research.deprecated;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class SPAccessInfo
{
	// api param
	private String userID;
	private String sk;
	/**
	 * Flat pairs: elements 2k and 2k+1 come from the k-th two-element array in auth_algorithm.
	 */
	private int[] alg;
	private String apiAddr;
	private String fileAddr;

	// required for auth
	private String email;
	private String passHash;

	public SPAccessInfo(String userID, String sk, int[] alg, String apiAddr, String fileAddr, String email, String passHash, int authStatus)
	{
		this.userID = userID;
		this.sk = sk;
		this.alg = alg;
		this.apiAddr = apiAddr;
		this.fileAddr = fileAddr;
		this.email = email;
		this.passHash = passHash;
	}

	/**
	 * Every key must be present, because JsonObject.get returns null for a missing key and the
	 * chained getAs call then throws NullPointerException. A value of the wrong kind makes that
	 * getAs call throw instead.
	 */
	public SPAccessInfo(JsonObject obj)
	{
		// api param
		userID = obj.get("ID").getAsString();
		sk = obj.get("auth_secretKey").getAsString();
		alg = parseAlg(obj.get("auth_algorithm").getAsJsonArray());
		apiAddr = obj.get("auth_apiNode").getAsString();
		fileAddr = obj.get("auth_fileNode").getAsString();

		// required for auth
		email = obj.get("auth_email").getAsString();
		passHash = obj.get("auth_passwrdHash").getAsString();
	}

	public String getUserID()
	{
		return userID;
	}

	public String getSk()
	{
		return sk;
	}

	public int[] getAlg()
	{
		return alg;
	}

	public String getApiAddr()
	{
		return apiAddr;
	}

	public String getFileAddr()
	{
		return fileAddr;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPassHash()
	{
		return passHash;
	}

	public JsonObject toJson()
	{
		JsonObject userInfo = new JsonObject();

		userInfo.addProperty("ID", userID);
		userInfo.addProperty("auth_secretKey", sk);
		userInfo.add("auth_algorithm", parseAlg(alg));
		userInfo.addProperty("auth_apiNode", apiAddr);
		userInfo.addProperty("auth_fileNode", fileAddr);
		userInfo.addProperty("auth_email", email);
		userInfo.addProperty("auth_passwrdHash", passHash);

		return userInfo;
	}

	/**
	 * Takes the first two ints of each nested array and skips elements that are not arrays, so
	 * their slots stay as trailing zeros: for [[1,2],5,[3,4]] the result is [1,2,3,4,0,0]. A
	 * nested array with fewer than two entries throws.
	 */
	public static int[] parseAlg(JsonArray json) throws IllegalArgumentException
	{
		int len = json.size();
		// Sized as if every element were a pair, because non-array elements are only detected
		// inside the loop.
		int[] alg = new int[len * 2];
		int index = 0;

		for(int i = 0; i < len; i++)
		{
			JsonElement element = json.get(i);
			if(element.isJsonArray())
			{
				JsonArray couple = element.getAsJsonArray();
				if(couple.size() < 2)
				{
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

	/**
	 * Inverse of the JsonArray overload for even-length input, so [1,2,3,4] becomes [[1,2],[3,4]].
	 * An odd length is rejected before anything is built, since the loop reads alg[i + 1].
	 */
	public static JsonArray parseAlg(int[] alg) throws IllegalArgumentException
	{
		int len = alg.length;
		if(len % 2 > 0)
		{
			throw new IllegalArgumentException("Alg len must be len % 2 > 0");
		}

		JsonArray array = new JsonArray();

		for(int i = 0; i < len; i += 2)
		{
			JsonArray couple = new JsonArray();

			couple.add(new JsonPrimitive(alg[i]));
			couple.add(new JsonPrimitive(alg[i + 1]));

			array.add(couple);
		}

		return array;
	}

	/**
	 * Reads the access fields from the given json but builds nothing.
	 *
	 * @return always null
	 */
	public static SPAccessInfo parse(JsonObject json, String email, String passHash)
	{
		// id
		if(json.has("ID"))
		{
			// Each block checks presence, then primitive, then string, and reads the value without
			// keeping it.
			JsonElement element = json.get("ID");
			if(element.isJsonPrimitive())
			{
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if(primitive.isString())
				{
					primitive.getAsString();
				}else{

				}
			}else{

			}
		}else{

		}

		// apiNode
		if(json.has("auth_apiNode"))
		{
			JsonElement element = json.get("auth_apiNode");
			if(element.isJsonPrimitive())
			{
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if(primitive.isString())
				{
					primitive.getAsString();
				}else{

				}
			}else{

			}
		}else{

		}


		// fileNode
		if(json.has("auth_fileNode"))
		{
			JsonElement element = json.get("auth_fileNode");
			if(element.isJsonPrimitive())
			{
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if(primitive.isString())
				{
					primitive.getAsString();
				}else{

				}
			}else{

			}
		}else{

		}


		// secret key
		if(json.has("auth_secretKey"))
		{
			JsonElement element = json.get("auth_secretKey");
			if(element.isJsonPrimitive())
			{
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if(primitive.isString())
				{
					primitive.getAsString();
				}else{

				}
			}else{

			}
		}else{

		}

		// alg
		JsonArray jsonAlg = null;
		// Only an array value is kept, so any other value or a missing key leaves jsonAlg null.
		if(json.has("auth_algorithm"))
		{
			JsonElement element = json.get("auth_algorithm");
			if(element.isJsonArray())
			{
				JsonArray algArray = element.getAsJsonArray();
				jsonAlg = algArray;
			}else{

			}
		}else{

		}
		parseAlg(jsonAlg);

		return null;
	}
}
