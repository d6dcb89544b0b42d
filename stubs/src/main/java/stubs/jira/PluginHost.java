/*
 * Stand-in support (no host type): stands in for the host's plugin system as it meets one add-on: it reads the add-on's
 * atlassian-plugin.xml, wires the add-on in a Spring context (host services imported by interface, own components, the
 * component scan), dispatches its webwork actions and renders its web panels and their Velocity views.
 */
package stubs.jira;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One add-on, loaded from the {@code atlassian-plugin.xml} on the class path. Call {@link JiraHost#install()} (and set up
 * users, the logged-in user of the thread etc.) first; {@link #start()} then imports each {@code <component-import>} from
 * the component registry, adds the add-on's {@code @Component} classes (scanned in the add-on's own class path root only,
 * as the host reads only the add-on's jar) and its {@code <component>} entries, and refreshes the context.
 * <p>
 * Requests run on the calling thread in one browser session that is in web-sudo mode ({@link #getSession()} to change
 * it). The logged-in user is {@link JiraHost#AUTH}'s.
 */
public final class PluginHost implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PluginHost.class);

    /** Context path of the requests; views get it as {@code $baseurl}. */
    public static final String CONTEXT_PATH = "/jira";
    /** Request parameter that carries the XSRF token. */
    public static final String TOKEN_PARAMETER = "atl_token";

    private final ClassLoader loader;
    private final URL descriptorUrl;
    private final Element descriptor;
    private final VelocityEngine velocity = new VelocityEngine();
    private final MockHttpSession session = new MockHttpSession();
    private final Map<String, Object> panelModules = new HashMap<>();
    private AnnotationConfigApplicationContext spring;
    private MockHttpServletResponse lastResponse;

    /** The add-on whose descriptor the thread's context class loader finds. */
    public PluginHost() {
        this(Thread.currentThread().getContextClassLoader());
    }

    private PluginHost(ClassLoader loader) {
        this.loader = loader;
        this.descriptorUrl = loader.getResource("atlassian-plugin.xml");
        if (descriptorUrl == null) {
            throw new IllegalStateException("No atlassian-plugin.xml on the class path");
        }
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + descriptorUrl, e);
        }
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        session.setAttribute(StubWeb.WEB_SUDO, Boolean.TRUE);
    }

    /** Enables the add-on: builds and refreshes its Spring context (runs {@code @PostConstruct}). */
    public PluginHost start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setClassLoader(loader);
        // A missing host service makes start() fail at once, whereas the host's plugin system
        // keeps the add-on waiting for that service before it gives up.
        for (Element imported : elements(descriptor, "component-import")) {
            Class<?> type = load(imported.getAttribute("interface"));
            Object service = ComponentAccessor.getComponent(type);
            if (service == null) {
                throw new IllegalStateException("The host has no " + type.getName() + " (JiraHost.install()?)");
            }
            registerImport(context, imported.getAttribute("key"), type, service);
        }
        String root = descriptorUrl.toString().substring(0, descriptorUrl.toString().length() - "atlassian-plugin.xml".length());
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.setResourceLoader(context);
        scanner.addExcludeFilter((reader, factory) -> !reader.getResource().getURL().toString().startsWith(root));
        String basePackage = basePackage(root);
        log.debug("Scanning {} in {}", basePackage, root);
        scanner.scan(basePackage);
        for (Element component : elements(descriptor, "component")) {
            // Only "key" and "class" are read: "public" and "interface" are ignored, so the
            // component is never offered to other add-ons as the host does for a public one.
            context.registerBean(component.getAttribute("key"), load(component.getAttribute("class")));
        }
        context.refresh();
        spring = context;
        return this;
    }

    /** An import is what the host hands out: an object of the interface only, calling the host's service. */
    private <T> void registerImport(AnnotationConfigApplicationContext context, String key, Class<T> type, Object service) {
        T proxy = type.cast(Proxy.newProxyInstance(loader, new Class<?>[] { type }, (p, method, args) -> {
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        context.registerBean(key, type, () -> proxy, definition -> ((AbstractBeanDefinition) definition).setDestroyMethodName(""));
    }

    /** The longest package all classes of the add-on's class path root share (its jar, or its class directory). */
    private String basePackage(String root) {
        String base = null;
        try {
            for (Resource resource : new PathMatchingResourcePatternResolver(loader).getResources(root + "**/*.class")) {
                String path = resource.getURL().toString().substring(root.length());
                if (path.startsWith("META-INF/")) {
                    continue;
                }
                String pkg = path.contains("/") ? path.substring(0, path.lastIndexOf('/')).replace('/', '.') : "";
                while (base != null && !(pkg + ".").startsWith(base + ".")) {
                    base = base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : "";
                }
                base = base == null ? pkg : base;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return base == null ? "" : base;
    }

    /** Disables the add-on: closes its context (runs {@code @PreDestroy}). */
    public void stop() {
        if (spring != null) {
            spring.close();
            spring = null;
            panelModules.clear();
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** A component of the running add-on (own or imported). */
    public <T> T getComponent(Class<T> type) {
        return spring.getBean(type);
    }

    /** The browser session of the requests (web sudo granted; e.g. {@code StubWeb.SELECTED_PROJECT_KEY} goes here). */
    public MockHttpSession getSession() {
        return session;
    }

    /** Response of the last request (status, headers, redirect, body). */
    public MockHttpServletResponse getLastResponse() {
        return lastResponse;
    }

    /**
     * GET {@code [dir/]Alias[!command][.jspa]} (directory default {@code /secure/}) with name/value parameter pairs.
     * Returns the rendered view, or when the action answered itself the redirect URL, else the response body.
     */
    public String render(String aliasAndCommand, String... nameValueParams) {
        return dispatch("GET", aliasAndCommand, Map.of(), nameValueParams);
    }

    /** As {@link #render} by POST; the form's XSRF token is added unless a parameter gives one. */
    public String post(String aliasAndCommand, String... nameValueParams) {
        return dispatch("POST", aliasAndCommand, Map.of(), nameValueParams);
    }

    /** As {@link #post} as a multipart form with the given uploaded files (field name to file). */
    public String upload(String aliasAndCommand, Map<String, File> files, String... nameValueParams) {
        return dispatch("POST", aliasAndCommand, files, nameValueParams);
    }

    private String dispatch(String method, String path, Map<String, File> files, String... params) {
        int slash = path.lastIndexOf('/');
        String dir = slash < 0 ? "/secure/" : path.substring(0, slash + 1);
        String name = path.substring(slash + 1).replaceFirst("\\.jspa$", "");
        String alias = name.contains("!") ? name.substring(0, name.indexOf('!')) : name;
        String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : null;
        Element actionElement = elements(descriptor, "action").stream()
                .filter(a -> a.getAttribute("alias").equals(alias)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No action alias " + alias));

        MockHttpServletRequest request = request(method, dir + alias + (command == null ? "" : "!" + command) + ".jspa");
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
            query.append(query.isEmpty() ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        if ("GET".equals(method) && !query.isEmpty()) {
            request.setQueryString(query.toString());
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        lastResponse = response;
        StubWeb.enter(request, response);
        if ("POST".equals(method) && request.getParameter(TOKEN_PARAMETER) == null) {
            request.addParameter(TOKEN_PARAMETER, ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken());
        }
        Map<String, String[]> parameters = new LinkedHashMap<>(request.getParameterMap());
        if (!files.isEmpty()) {
            request.setContentType("multipart/form-data; boundary=stub");
            StubWeb.enterMultipart(request, response, parameters, files);
        }
        try {
            Object action = spring.getAutowireCapableBeanFactory().createBean(load(actionElement.getAttribute("name")));
            bind(action, parameters);
            Method commandMethod = commandMethod(action.getClass(), command);
            String result;
            if (!methodAllowed(action.getClass(), commandMethod, method)) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                result = null;
            } else if (commandMethod != null && commandMethod.isAnnotationPresent(RequiresXsrfCheck.class)
                    && !ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken().equals(request.getParameter(TOKEN_PARAMETER))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF security token missing or wrong");
                result = null;
            } else {
                // Webwork: Alias!cmd runs doCmd(); the bare alias runs execute(), whose default doExecute() gives "success".
                result = commandMethod == null ? "success" : (String) commandMethod.invoke(action);
            }
            if (response.isCommitted() || result == null || "none".equals(result)) {
                return response.getRedirectedUrl() != null ? response.getRedirectedUrl() : response.getContentAsString();
            }
            String view = elements(actionElement, "view").stream().filter(v -> v.getAttribute("name").equals(result))
                    .map(v -> v.getTextContent().trim()).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No view " + result + " for action " + alias));
            Map<String, Object> context = new HashMap<>();
            // Views see only $action and $baseurl, which is the bare context path "/jira" rather
            // than an absolute base URL; the host puts more objects into an action view's context.
            context.put("action", action);
            String html = merge(view, context);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html);
            return html;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
        } finally {
            StubWeb.leave();
        }
    }

    /** Webwork's parameter binding: a setter per parameter name, taking String[] or one value (converted). */
    private static void bind(Object action, Map<String, String[]> parameters) {
        BeanWrapper wrapper = new BeanWrapperImpl(action);
        parameters.forEach((name, values) -> {
            if (!name.matches("[A-Za-z_]\\w*") || !wrapper.isWritableProperty(name) || values.length == 0) {
                return;
            }
            try {
                wrapper.setPropertyValue(name, wrapper.getPropertyType(name) == String[].class ? values : values[0]);
            } catch (RuntimeException e) {
                log.debug("Parameter {} not bound: {}", name, e.getMessage());
            }
        });
    }

    private static Method commandMethod(Class<?> type, String command) {
        String name = command == null ? null : "do" + StringUtils.capitalize(command);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // With no command this runs whichever of execute() or doExecute() it meets first,
                // from the action's own class up through its superclasses. An action that declares
                // doExecute() therefore has it called directly, skipping the validation that the
                // host's execute() runs first. Private methods count too, since setAccessible is
                // used.
                if (m.getParameterCount() == 0 && (command == null ? m.getName().equals("execute") || m.getName().equals("doExecute")
                        : m.getName().equals(name))) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        if (command != null) {
            throw new IllegalArgumentException("No command " + command + " (" + name + "()) in " + type.getName());
        }
        return null;
    }

    private static boolean methodAllowed(Class<?> type, Method command, String method) {
        SupportedMethods supported = command != null && command.isAnnotationPresent(SupportedMethods.class)
                ? command.getAnnotation(SupportedMethods.class) : type.getAnnotation(SupportedMethods.class);
        return supported == null || Arrays.stream(supported.value()).anyMatch(m -> m.name().equals(method));
    }

    /** The {@code context-provider} of the web panel applied to the context (inside a GET request of the session). */
    public Map<String, Object> panelContext(String panelKey, Map<String, Object> context) {
        Element panel = panel(panelKey);
        StubWeb.enter(request("GET", "/"), new MockHttpServletResponse());
        try {
            List<Element> providers = elements(panel, "context-provider");
            return providers.isEmpty() ? new HashMap<>(context)
                    : module(panelKey + "/context-provider", providers.get(0), ContextProvider.class).getContextMap(context);
        } finally {
            StubWeb.leave();
        }
    }

    /** The web panel as the host shows it: empty when its condition says no, else its view with {@link #panelContext}. */
    public String renderPanel(String panelKey, Map<String, Object> context) {
        Element panel = panel(panelKey);
        List<Element> conditions = elements(panel, "condition");
        if (!conditions.isEmpty()) {
            StubWeb.enter(request("GET", "/"), new MockHttpServletResponse());
            try {
                if (!module(panelKey + "/condition", conditions.get(0), Condition.class).shouldDisplay(context)) {
                    return "";
                }
            } finally {
                StubWeb.leave();
            }
        }
        Map<String, Object> panelContext = panelContext(panelKey, context);
        String view = elements(panel, "resource").stream().filter(r -> "view".equals(r.getAttribute("name")))
                .map(r -> r.getAttribute("location")).findFirst()
                .orElseThrow(() -> new IllegalStateException("Web panel " + panelKey + " has no view"));
        return merge(view, panelContext);
    }

    private Element panel(String panelKey) {
        return elements(descriptor, "web-panel").stream().filter(p -> p.getAttribute("key").equals(panelKey)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No web panel " + panelKey));
    }

    /** A panel's provider or condition: made once, wired, and given its {@code <param>}s. */
    private <T> T module(String id, Element element, Class<T> type) {
        return type.cast(panelModules.computeIfAbsent(id, k -> {
            Object module = spring.getAutowireCapableBeanFactory().createBean(load(element.getAttribute("class")));
            Map<String, String> params = new HashMap<>();
            for (Element param : elements(element, "param")) {
                params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent());
            }
            if (module instanceof ContextProvider provider) {
                provider.init(params);
            } else {
                ((Condition) module).init(params);
            }
            return module;
        }));
    }

    private MockHttpServletRequest request(String method, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, CONTEXT_PATH + path);
        request.setContextPath(CONTEXT_PATH);
        request.setServletPath(path);
        request.setSession(session);
        return request;
    }

    private String merge(String template, Map<String, Object> values) {
        VelocityContext context = new VelocityContext(new HashMap<>(values));
        if (!context.containsKey("baseurl")) {
            context.put("baseurl", CONTEXT_PATH);
        }
        StringWriter writer = new StringWriter();
        velocity.getTemplate(template.startsWith("/") ? template : "/" + template, "UTF-8").merge(context, writer);
        return writer.toString();
    }

    private Class<?> load(String className) {
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class " + className + " of the descriptor not found", e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}
