/*
 * Keeps the Spring application context in a static field, which Spring sets when it creates this
 * component, so that static code can look up beans.
 */
package xin.alum.aio.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextUtil implements ApplicationContextAware {
    private static ApplicationContext Context;

    @SuppressWarnings("unused")
    public static Object getBean(String beanName) throws BeansException {
        // Both lookups return null until the context is set. Once it is set, Spring's getBean
        // throws BeansException when no matching bean exists.
        return Context == null ? null : Context.getBean(beanName);
    }

    @SuppressWarnings("unused")
    public static <T> T getBean(Class<T> clazz) throws BeansException {
        return Context == null ? null : Context.getBean(clazz);
    }

    @SuppressWarnings("unused")
    public static ApplicationContext getApplicationContext() {
        return Context;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Context = applicationContext;
    }
}
