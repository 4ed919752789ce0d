package com.brivinia.customer.product.start.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

	/**
	 * Shared instance whose default converters are replaced by only form, String and Jackson JSON.
	 */
	public static final RestTemplate rt;
	
	static {
		rt = new RestTemplate();
		
		FormHttpMessageConverter converter = new FormHttpMessageConverter();
		StringHttpMessageConverter converter1 = new StringHttpMessageConverter();
		MappingJackson2HttpMessageConverter converter2 = new MappingJackson2HttpMessageConverter();
		List<HttpMessageConverter<?>> messageConverterList = new ArrayList<>();
		messageConverterList.add(converter);
		messageConverterList.add(converter1);
		messageConverterList.add(converter2);
		// Converters are tried in list order and the first that supports the type and media type
		// wins, so String bodies go through StringHttpMessageConverter rather than Jackson.
		rt.setMessageConverters(messageConverterList);
	}
}
