/*
 * Starts the application on a random port and drives its auth, upload and info endpoints over real
 * HTTP through the injected TestRestTemplate. Helpers build Basic headers by Base64-encoding
 * "user:pass" text, build a small ZIP in memory, and post either JSON to /api/auth or raw bytes to
 * /api/upload. The tests expect /api/auth to return a token equal to the Base64 of the user's
 * credentials, and /api/upload to accept that token as a Bearer or X_API_KEY header. Each call
 * builds fresh headers, so no test depends on another's state.
 */
package com.brinoro.third_party_tertiary;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProxyControllerTest {

    /**
     * Exact body expected from a rejected upload; isEqualTo is used, so any extra key in the
     * response would fail the test.
     */
    private static final Map<String, String> UNAUTHORIZED =
            Map.of("status", "error", "message", "Unauthorized. Invalid token.");

    @Autowired
    private TestRestTemplate rest;

    private static String token(String credentials) {
        // Uses the platform default charset, which gives the same bytes as UTF-8 for the ASCII
        // credentials used here.
        return Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    private static String basic(String credentials) {
        return "Basic " + token(credentials);
    }

    /**
     * The directory entry comes before the file, and the upload message is expected to list
     * entries in that order, with the directory marked "(Directory)".
     */
    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes must only be read
        // after this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("docs/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("docs/a.txt"));
            zip.write("hello".getBytes());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * The header is set only when given and the body may be null, so tests can send credentials in
     * the header, the body, both or neither.
     */
    private ResponseEntity<Map> auth(String authorization, Map<String, String> body) {
        HttpHeaders headers = new HttpHeaders();
        if (authorization != null) {
            headers.set(HttpHeaders.AUTHORIZATION, authorization);
        }
        headers.setContentType(MediaType.APPLICATION_JSON);
        // postForEntity keeps the status code, and TestRestTemplate returns 4xx responses instead
        // of throwing, which lets the rejection tests assert on status.
        return rest.postForEntity("/api/auth", new HttpEntity<>(body, headers), Map.class);
    }

    /**
     * The caller picks the header name, such as Authorization or X_API_KEY; only the body is
     * returned, so rejections are checked by comparing it with UNAUTHORIZED.
     */
    private Map<String, String> upload(String header, String value) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        if (header != null) {
            headers.set(header, value);
        }
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        return rest.postForObject("/api/upload", new HttpEntity<>(zip(), headers), Map.class);
    }

    @Test
    void clientCredentialsTokenIsAcceptedByUploadAsBearerAndApiKey() throws IOException {
        // Client credentials go in the Basic header while the user's credentials go in the JSON
        // body.
        ResponseEntity<Map> response = auth(basic("mock_client:mock_secret"),
                Map.of("username", "alice", "password", "secret"));

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        String token = (String) response.getBody().get("token");
        assertThat(token).isEqualTo(token("alice:secret"));
        assertThat(upload(HttpHeaders.AUTHORIZATION, "Bearer " + token)).containsEntry("status", "success");
        // The same token is sent raw in X_API_KEY, without the Bearer prefix.
        assertThat(upload("X_API_KEY", token)).containsEntry("status", "success");
    }

    @Test
    void userCredentialsInBasicHeaderOrBodyAloneGiveToken() {
        // User credentials in the Basic header with no body must be enough to get a token.
        ResponseEntity<Map> response = auth(basic("user1:password1"), null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("token", token("user1:password1"));
        assertThat(auth(null, Map.of("username", "user1", "password", "password1")).getBody())
                .containsEntry("token", token("user1:password1"));
    }

    @Test
    void authRejectsBadClientAndMissingCredentials() {
        Map<String, String> user = Map.of("username", "alice", "password", "secret");

        // Wrong client secret, then a non-Basic scheme, then no credentials, then an unknown user
        // in the body.
        assertThat(auth(basic("mock_client:wrong"), user).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(auth("Bearer abc", user).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(auth(null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(auth(null, Map.of("username", "bob", "password", "pw")).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void basicUploadListsZipEntries() throws IOException {
        Map<String, String> response = upload(HttpHeaders.AUTHORIZATION, basic("user1:password1"));

        // Each entry is followed by ", " inside the braces, which is why the message ends with ",
        // }".
        assertThat(response).containsEntry("status", "success").containsEntry("message",
                "File uploaded successfully: Contents of the ZIP file: {docs/ (Directory), docs/a.txt, }");
    }

    @Test
    void uploadRejectsMissingOrInvalidAuthorization() throws IOException {
        assertThat(upload(null, null)).isEqualTo(UNAUTHORIZED);
        assertThat(upload(HttpHeaders.AUTHORIZATION, "Bearer unknown")).isEqualTo(UNAUTHORIZED);
        assertThat(upload(HttpHeaders.AUTHORIZATION, basic("user1:wrong"))).isEqualTo(UNAUTHORIZED);
        // A Basic value with no colon, so there is no password part.
        assertThat(upload(HttpHeaders.AUTHORIZATION, basic("user1"))).isEqualTo(UNAUTHORIZED);
        assertThat(upload(HttpHeaders.AUTHORIZATION, "Digest abc")).isEqualTo(UNAUTHORIZED);
    }

    @Test
    void infoDescribesEndpoints() {
        // The endpoints are expected as one comma-separated string, not a list.
        Map<String, String> info = rest.getForObject("/api/info", Map.class);

        assertThat(info).containsEntry("status", "success")
                .containsEntry("endpoints", "/api/auth, /api/upload, /api/info");
    }
}
