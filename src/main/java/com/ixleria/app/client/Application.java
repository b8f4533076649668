/*
 * Starts the Spring Boot application and adds two pieces of web setup: a Jackson module for Joda
 * DateTime values, and an instance of ReactRoutingUrlInterceptor run on every request path.
 */
package com.ixleria.app.client;

import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class Application implements WebMvcConfigurer {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	/**
	 * Lets Jackson read and write the Joda DateTime fields of the answers.
	 */
	@Bean
	public JodaModule jodaModule() {
		return new JodaModule();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new ReactRoutingUrlInterceptor()).addPathPatterns("/**");
	}
}
