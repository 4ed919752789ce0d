/*
 * Dispatches on the first argument alone: only the exact, case-sensitive "https" calls
 * runWithHttps, and any other value or no argument calls run.
 */
package com.brivinia.customer.product.start;

/**
 * 程序入口: 参数https以https启动, 否则以http启动
 */
public class ProductGenerateStart {

	public static void main(String[] args) {
		if (args.length > 0 && "https".equals(args[0])) {
			TomcatWeb.runWithHttps();
		} else {
			TomcatWeb.run();
		}
	}
}
