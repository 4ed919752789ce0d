/*
 * Holds one shared RestTemplate, built once at class load. Its converters are replaced by form,
 * plain string and Jackson JSON, in that order, which is the order RestTemplate tries them.
 */
package com.brivinia.customer.product.start.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

	public static final RestTemplate rt;
	
	static {
		rt = new RestTemplate();
		
		List<HttpMessageConverter<?>> messageConverterList = new ArrayList<>();
		messageConverterList.add(new FormHttpMessageConverter());
		messageConverterList.add(new StringHttpMessageConverter());
		messageConverterList.add(new MappingJackson2HttpMessageConverter());
		rt.setMessageConverters(messageConverterList);
	}
}
