/*
 * Checks which request paths the routing interceptor forwards into the single-page app and which
 * it lets through untouched.
 */
package com.ixleria.app.client;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class ReactRoutingUrlInterceptorTest extends ApiTestBase {

    @Test
    void clientRoutesAndNestedFilesForwardToTheRootAndApiPasses() throws Exception {
        // Deeper file paths forward to a shorter path kept from their end, for example
        // /licenses/static/js/main.js becomes /static/js/main.js. A top-level file such as
        // /robots.txt is not forwarded, and neither is any /api path; an unknown /api path answers
        // 404.
        mockMvc.perform(get("/licenses")).andExpect(forwardedUrl("/"));
        mockMvc.perform(get("/git/123456/boot-loader.txt")).andExpect(forwardedUrl("/boot-loader.txt"));
        mockMvc.perform(get("/licenses/logo.png")).andExpect(forwardedUrl("/logo.png"));
        mockMvc.perform(get("/licenses/manifest.json")).andExpect(forwardedUrl("/manifest.json"));
        mockMvc.perform(get("/licenses/static/js/main.js")).andExpect(forwardedUrl("/static/js/main.js"));
        mockMvc.perform(get("/robots.txt")).andExpect(forwardedUrl(null));
        mockMvc.perform(get("/api/unknown")).andExpect(status().isNotFound()).andExpect(forwardedUrl(null));
    }

    @Test
    void theRootPageIsServed() throws Exception {
        mockMvc.perform(get("/index.html")).andExpect(status().isOk());
    }
}
