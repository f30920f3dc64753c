package cern.fesa.utils.service;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Serves the beans of the Spring XML context fesa-context.xml on the classpath. The context is
 * loaded on first use.
 */
public class ServiceLocator {

	private static ClassPathXmlApplicationContext context;

	private ServiceLocator() {
	}

	public static synchronized <T> T getService(Class<T> type) {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("fesa-context.xml");
		}
		return context.getBean(type);
	}
}
