package cern.fesa.utils.service;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Serves the beans of one Spring XML context on the classpath: fesa-context.xml, or the resource
 * named by the system property fesa.context. The context is loaded on first use.
 */
public class ServiceLocator {

	private static ClassPathXmlApplicationContext context;

	private ServiceLocator() {
	}

	public static synchronized <T> T getService(Class<T> type) {
		if (context == null) {
			context = new ClassPathXmlApplicationContext(System.getProperty("fesa.context", "fesa-context.xml"));
		}
		return context.getBean(type);
	}
}
