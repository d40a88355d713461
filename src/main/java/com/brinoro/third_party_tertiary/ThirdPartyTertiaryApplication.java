/*
 * Starts the Spring Boot application, whose component scan of this package registers
 * ProxyController.
 */
package com.brinoro.third_party_tertiary;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ThirdPartyTertiaryApplication {

	public static void main(String[] args) {
		SpringApplication.run(ThirdPartyTertiaryApplication.class, args);
	}
}
