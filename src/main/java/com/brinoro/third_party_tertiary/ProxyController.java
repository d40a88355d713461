/*
 * Runs a Spring REST controller under /api that issues Base64 tokens, lists the entries of
 * uploaded ZIP data, and describes its auth schemes. /auth checks an optional Basic header against
 * a fixed client pair or a fixed user pair. It then encodes the user credentials, from the header
 * or the JSON body, as Base64 of "username:password" and records them in validTokens. /upload
 * accepts a request when X_API_KEY or a Bearer token is a key of that map, or when a Basic header
 * carries the fixed user pair. The map is seeded in the constructor and shared by both endpoints.
 */
package com.brinoro.third_party_tertiary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
class ProxyController {

    private static final Logger logger = LoggerFactory.getLogger(ProxyController.class);

    /**
     * Maps each token to its username; a concurrent map because one controller instance serves
     * simultaneous requests. Entries are only added, never removed, so an issued token stays
     * accepted while the process runs.
     */
    private final Map<String, String> validTokens = new ConcurrentHashMap<>(); // Store tokens dynamically
    private final String user = "user1";
    private final String user_password = "password1";
    /**
     * Same encoding /auth uses for user1, so this token is accepted by /upload even before any
     * /auth call.
     */
    private final String token1 =  Base64.getEncoder().encodeToString((user+":"+user_password).getBytes());
    private final String clientKey = "mock_client";
    private final String clientSecret = "mock_secret";

    ProxyController() {
        validTokens.put(token1, "user1");
    }

    @PostMapping("/auth")
    public Map<String, String> authenticate(
            @RequestHeader(value = "Authorization", required = false) String token,
            @RequestBody(required = false) Map<String, String> credentials) {

        logger.info("==========================");
        logger.info("/auth API called");

        // Starts true so a request without an Authorization header falls through to the body
        // check; a present header sets it false until one fixed pair matches.
        boolean isValidClient = true;
        String username = null;
        String password = null;

        if (token != null && !token.isEmpty()) {
            isValidClient = false;
            // Splits on a single space, so "Basic  xyz" with two spaces gives three parts and is
            // rejected.
            String[] parts = token.split(" ");
            if (parts.length == 2 && "Basic".equals(parts[0])) {
                // Decode the Base64-encoded token
                String decoded = decodeBasic(parts[1]);
                // split drops trailing empty strings and splits on every colon, so "u:" gives one
                // part and "u:p:q" gives three; both fail the length check.
                String[] clientCredentials = decoded.split(":");

                if (clientCredentials.length == 2) {
                    // Client credentials validation is prioritized over user credentials
                    if (clientCredentials[0].equals(clientKey) && clientCredentials[1].equals(clientSecret)) {
                        // The client pair leaves username and password null, so any token must
                        // then come from the body credentials.
                        isValidClient = true;
                        logger.info("Auth Type is ClientCredentials");
                    } else if (clientCredentials[0].equals(user) && clientCredentials[1].equals(user_password)) {
                        isValidClient = true;
                        username = clientCredentials[0];
                        password = clientCredentials[1];
                        logger.info("Auth Type is UserCredentials");
                    }
                }
            }
        }

        if (!isValidClient) {
            logger.error("Invalid client credentials");
            // The exception's @ResponseStatus makes Spring answer 401 instead of returning a body.
            throw new UnauthorizedException("Invalid client credentials");
        }

        // Use client-sent user credentials if none provided
        if (username == null && password == null && credentials != null) {
            // Reached only when the header supplied no user pair. After a valid client header, any
            // body values pass on to token generation; without a header, only the fixed user pair
            // does.
            username = credentials.get("username");
            password = credentials.get("password");
            // Without client credentials, only the known user's credentials get a token
            if ((token == null || token.isEmpty()) && !(user.equals(username) && user_password.equals(password))) {
                logger.error("Invalid user credentials");
                throw new UnauthorizedException("Invalid user credentials");
            }
        }

        // If either value is null, for example a client header with no body or a body lacking
        // "password", the request ends in the 401 below.
        if (username != null && password != null) {
            // Deterministic: the same credentials always give the same token, and put just
            // overwrites the existing entry. getBytes uses the platform default charset.
            String userToken = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
            validTokens.put(userToken, username);

            Map<String, String> response = new HashMap<>();
            response.put("token", userToken);
            logger.info("Token generated successfully for user: {}", username);
            logger.info("===========================");
            return response;
        } else {
            logger.error("Missing user credentials");
            throw new UnauthorizedException("Missing user credentials");
        }
    }

    @PostMapping("/upload")
    public Map<String, String> uploadFile(
            @RequestHeader(value = "Authorization", required = false) String token,
            @RequestHeader(value = "X_API_KEY", required = false) String api_key,
            @RequestBody byte[] fileData) {

        logger.info("==========================");
        logger.info("/upload API called");

        Map<String, String> response = new HashMap<>();

        // Check if the API key exists in validTokens
        if (api_key != null && !api_key.isEmpty() && validTokens.containsKey(api_key)) {
            logger.info("Auth Type is DirectApiKey");
            // API key is valid, bypass token processing
        } else {
            // If API key is not present or invalid, check for Authorization token
            if (token == null || token.isEmpty()) {
                logger.warn("Authorization token is missing.");
                // Unlike /auth, failures here return the error map as a normal body instead of
                // throwing, so the status is not 401.
                return unauthorizedResponse(response);
            }

            if (token.startsWith("Bearer ")) {
                logger.info("Auth Type is ClientCredentials/UserCredentials");
                // 7 is the length of "Bearer ", leaving only the token to look up.
                token = token.substring(7); // Extract the token after "Bearer "
                String username = validTokens.get(token);
                if (username == null) {
                    logger.warn("Invalid Bearer token.");
                    return unauthorizedResponse(response);
                }
                logger.info("Token is valid for user: {}", username);

            } else if (token.startsWith("Basic ")) {
                logger.info("Auth Type is Basic");
                // 6 is the length of "Basic ". Undecodable input becomes "", which splits to a
                // single part and is rejected just below.
                String decoded = decodeBasic(token.substring(6)); // Strip "Basic "
                String[] userCredentials = decoded.split(":");
                if (userCredentials.length != 2) {
                    logger.warn("Malformed Basic Auth token.");
                    return unauthorizedResponse(response);
                }

                String username = userCredentials[0];
                String password = userCredentials[1];

                // Ensure the username and password match the expected values
                if (!username.equals("user1") || !password.equals("password1")) {
                    logger.warn("Invalid Basic Auth credentials provided.");
                    return unauthorizedResponse(response);
                }

                logger.info("Token is valid for user: {}", username);
            } else {
                logger.warn("Unsupported authorization type.");
                return unauthorizedResponse(response);
            }
        }

        // File processing logic
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(fileData))) {
            StringBuilder fileList = new StringBuilder("Contents of the ZIP file: {");
            ZipEntry zipEntry;

            // Iterate through all entries in the ZIP file
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    // Every name is followed by ", ", so the text keeps a trailing separator, e.g.
                    // "{a.txt, docs/ (Directory), }".
                    fileList.append(zipEntry.getName()).append(", ");

                    // Log file name and size for debugging
                    logger.debug("File: {} (Size: {})", zipEntry.getName(), zipEntry.getSize());
                } else {
                    fileList.append(zipEntry.getName()).append(" (Directory), ");

                    // Log directory name for debugging
                    logger.debug("Directory: {}", zipEntry.getName());
                }
            }

            fileList.append("}");
            response.put("status", "success");
            response.put("message", "File uploaded successfully: " + fileList.toString());
        } catch (IOException e) {
            // A read failure, such as corrupt entry data, is reported in the map and the response
            // still carries a normal status.
            logger.error("File upload failed", e);
            response.put("status", "error");
            response.put("message", "File upload failed: " + e.getMessage());
        }

        logger.info("File upload completed");
        logger.info("===========================");
        return response;
    }


    @GetMapping("/info")
    public Map<String, String> getInfo() {
        logger.info("/info API called");

        Map<String, String> info = new HashMap<>();
        info.put("info", "This is a simulated response.");
        info.put("status", "success");
        // Milliseconds since the epoch, stored as a string because the map holds only strings.
        info.put("timestamp", String.valueOf(System.currentTimeMillis()));
        info.put("endpoints", "/api/auth, /api/upload, /api/info");

        // Describe the supported authentication methods
        info.put("auth_details",
                "Available authentication methods and their requirements:\n" +
                        "1. DirectApiKeyAuthProvider:\n" +
                        "   - Requires 'auth_type' set to 'DirectApiKey' in vendorConfig.\n" +
                        "   - Requires 'api_key' in userConfig.\n" +
                        "   - Optionally, 'header_key' or 'query_param_key' in vendorConfig.\n" +
                        "2. ClientCredentialsAuthProvider:\n" +
                        "   - Requires 'auth_type' set to 'ClientCredentials' in vendorConfig.\n" +
                        "   - Requires 'client_key' and 'client_secret' in vendorConfig.\n" +
                        "   - Requires 'token_generation_endpoint', 'grant_type', and 'content_type' in vendorConfig.\n" +
                        "3. UserCredentialsAuthProvider:\n" +
                        "   - Requires 'auth_type' set to 'UserCredentials' in vendorConfig.\n" +
                        "   - Requires 'username' and 'password' in userConfig.\n" +
                        "   - Requires 'token_generation_endpoint', 'grant_type', and 'content_type' in vendorConfig.\n" +
                        "4. BasicAuthProvider:\n" +
                        "   - Requires 'auth_type' set to 'Basic' in vendorConfig.\n" +
                        "   - Requires 'username' and 'password' in userConfig."
        );

        logger.info("/info API response: {}", info);
        return info;
    }

    // Credentials that are not Base64 decode to "", which the callers reject as malformed
    private static String decodeBasic(String encoded) {
        try {
            // Bytes are turned into text with the platform default charset.
            return new String(Base64.getDecoder().decode(encoded));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Adds its entries to the caller's map and returns that same map.
     */
    private Map<String, String> unauthorizedResponse(Map<String, String> response) {
        response.put("status", "error");
        response.put("message", "Unauthorized. Invalid token.");
        return response;
    }

    /**
     * Spring maps this exception to 401 whenever it leaves a handler, as /auth relies on.
     */
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public static class UnauthorizedException extends RuntimeException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
