/*
 * Stand-in for AWS Cognito (user pool and identity pool), speaking the AWS JSON 1.1 protocol for
 * the calls the app makes through the AWS SDK. Users, passwords, subs and groups come from the data
 * file. Sign-in is the SRP exchange: the password claim is checked, so a wrong password or an
 * unknown user is refused. Request signatures are not checked.
 */
package ag.h20.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CognitoStandIn(data: JsonObject, private val tokens: Tokens) {
    private val poolName = data["userPoolId"].asString.substringAfter("_")
    private val users = data["users"].asJsonArray.map { it.asJsonObject }.associateBy { it["username"].asString }
    private val groups = data["groups"].asJsonArray.map { it.asJsonObject }
    private val random = SecureRandom()
    private val srpSessions = ConcurrentHashMap<String, SrpSession>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    private class SrpSession(val user: JsonObject, val a: BigInteger, val b: BigInteger, val bigB: BigInteger,
                             val verifier: BigInteger, val secretBlock: ByteArray)

    fun call(target: String, request: JsonObject): JsonObject = when (target.substringAfter(".")) {
        "InitiateAuth", "AdminInitiateAuth" -> initiateAuth(request)
        "RespondToAuthChallenge" -> respondToAuthChallenge(request)
        "GetUser" -> {
            val user = signedIn(request["AccessToken"]?.asString)
            json("Username" to user["username"].asString, "UserAttributes" to listOf(
                mapOf("Name" to "sub", "Value" to user["sub"].asString),
                mapOf("Name" to "phone_number", "Value" to user["username"].asString)))
        }
        "GlobalSignOut" -> {
            val user = signedIn(request["AccessToken"]?.asString)
            refreshTokens.values.removeIf { it == user["username"].asString }
            JsonObject()
        }
        "AdminListGroupsForUser" -> {
            val memberOf = user(request["Username"].asString)["groups"].asJsonArray.map { it.asString }
            groupList(groups.filter { it["GroupName"].asString in memberOf })
        }
        "ListGroups" -> groupList(groups)
        "GetId" -> json("IdentityId" to identityId(request))
        "GetCredentialsForIdentity" -> json("IdentityId" to identityId(request), "Credentials" to mapOf(
            "AccessKeyId" to "ASIA" + hex(8), "SecretKey" to hex(20), "SessionToken" to hex(32),
            "Expiration" to System.currentTimeMillis() / 1000 + 3600))
        else -> throw error(400, "UnknownOperationException", target)
    }

    private fun initiateAuth(request: JsonObject): JsonObject {
        val parameters = request["AuthParameters"].asJsonObject
        return when (val flow = request["AuthFlow"].asString) {
            "USER_SRP_AUTH" -> {
                val user = user(parameters["USERNAME"].asString)
                val a = BigInteger(parameters["SRP_A"].asString, 16)
                if (a.mod(N) == BigInteger.ZERO) throw error(400, "InvalidParameterException", "SRP_A")
                val salt = BigInteger(1, bytes(16))
                val inner = sha256(poolName.toByteArray(), user["username"].asString.toByteArray(), ":".toByteArray(),
                                   user["password"].asString.toByteArray())
                val verifier = G.modPow(BigInteger(1, sha256(salt.toByteArray(), inner)), N)
                val b = BigInteger(1024, random).mod(N)
                val bigB = K.multiply(verifier).add(G.modPow(b, N)).mod(N)
                val secretBlock = bytes(32)
                val session = UUID.randomUUID().toString()
                srpSessions[session] = SrpSession(user, a, b, bigB, verifier, secretBlock)
                json("ChallengeName" to "PASSWORD_VERIFIER", "Session" to session, "ChallengeParameters" to mapOf(
                    "USERNAME" to user["username"].asString, "USER_ID_FOR_SRP" to user["username"].asString,
                    "SRP_B" to bigB.toString(16), "SALT" to salt.toString(16),
                    "SECRET_BLOCK" to Base64.getEncoder().encodeToString(secretBlock)))
            }
            "REFRESH_TOKEN_AUTH" -> {
                val username = refreshTokens[parameters["REFRESH_TOKEN"]?.asString ?: ""]
                    ?: throw error(400, "NotAuthorizedException", "Invalid Refresh Token")
                json("AuthenticationResult" to tokensFor(user(username), null))
            }
            else -> throw error(400, "InvalidParameterException", "AuthFlow $flow")
        }
    }

    private fun respondToAuthChallenge(request: JsonObject): JsonObject {
        val session = srpSessions.remove(request["Session"]?.asString ?: "")
            ?: throw error(400, "NotAuthorizedException", "Invalid session")
        val responses = request["ChallengeResponses"].asJsonObject
        val u = BigInteger(1, sha256(session.a.toByteArray(), session.bigB.toByteArray()))
        val s = session.a.multiply(session.verifier.modPow(u, N)).modPow(session.b, N)
        val key = hmac(hmac(u.toByteArray(), s.toByteArray()), "Caldera Derived Key".toByteArray(), byteArrayOf(1)).copyOf(16)
        val expected = hmac(key, poolName.toByteArray(), session.user["username"].asString.toByteArray(),
                            session.secretBlock, responses["TIMESTAMP"].asString.toByteArray())
        val claimed = Base64.getDecoder().decode(responses["PASSWORD_CLAIM_SIGNATURE"].asString)
        if (!MessageDigest.isEqual(expected, claimed)) {
            throw error(400, "NotAuthorizedException", "Incorrect username or password.")
        }
        val refreshToken = hex(32)
        refreshTokens[refreshToken] = session.user["username"].asString
        return json("AuthenticationResult" to tokensFor(session.user, refreshToken))
    }

    private fun tokensFor(user: JsonObject, refreshToken: String?): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        fun token(use: String) = tokens.issue(json("sub" to user["sub"].asString, "username" to user["username"].asString,
            "cognito:username" to user["username"].asString, "token_use" to use, "jti" to UUID.randomUUID().toString(), "iat" to now, "exp" to now + 3600))
        return mapOf("IdToken" to token("id"), "AccessToken" to token("access"), "RefreshToken" to refreshToken,
                     "ExpiresIn" to 3600, "TokenType" to "Bearer")
    }

    private fun user(username: String) = users[username] ?: throw error(400, "UserNotFoundException", "User does not exist.")

    private fun signedIn(accessToken: String?): JsonObject {
        val claims = tokens.check(accessToken) ?: throw error(400, "NotAuthorizedException", "Invalid Access Token")
        return user(claims["username"].asString)
    }

    /** The identity of the signed-in user named by the id token among the request's Logins. */
    private fun identityId(request: JsonObject): String {
        val logins = request["Logins"]?.asJsonObject?.entrySet()?.map { it.value.asString } ?: emptyList()
        val claims = logins.firstNotNullOfOrNull { tokens.check(it) }
            ?: throw error(400, "NotAuthorizedException", "Unauthenticated access is not supported for this identity pool.")
        return "us-east-1:" + claims["sub"].asString
    }

    private fun groupList(list: List<JsonObject>) = json("Groups" to JsonArray().apply { list.forEach { add(it) } })

    private fun error(status: Int, type: String, message: String) = Reply(status, json("__type" to type, "message" to message))

    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private fun hex(n: Int) = bytes(n).joinToString("") { "%02x".format(it) }

    companion object {
        /** The 3072-bit group of RFC 3526, generator 2: the group Cognito's SRP uses. */
        private val N = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
            "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
            "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
            "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C" +
            "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16)
        private val G = BigInteger.valueOf(2)
        private val K = BigInteger(1, sha256(N.toByteArray(), G.toByteArray()))

        private fun sha256(vararg parts: ByteArray): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            parts.forEach { digest.update(it) }
            return digest.digest()
        }

        private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach { mac.update(it) }
            return mac.doFinal()
        }
    }
}
