<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,java.util.Map,java.util.Properties,
    com.alibaba.fastjson.JSON,com.alibaba.fastjson.serializer.SerializeConfig,
    com.vellelia.oss.spring.context.SpringContextUtil,org.springframework.web.util.HtmlUtils" %>
<%
    Properties settings = SpringContextUtil.getSpringBean(application, "settings", Properties.class);
    List<?> hosts = SpringContextUtil.getSpringBean(request, "hosts", List.class);
    Map<?, ?> limits = SpringContextUtil.getSpringBean(application, "limits", Map.class);
    String data = JSON.toJSONString(SpringContextUtil.getSpringBean(application, "data", JSON.class),
            SpringContextUtil.getSpringBean(request, SerializeConfig.class));
%>
<html>
<head><title>Example</title></head>
<body>
<h1>Beans of the root context</h1>
<p>settings: <%= HtmlUtils.htmlEscape(String.valueOf(settings)) %></p>
<p>hosts: <%= HtmlUtils.htmlEscape(String.valueOf(hosts)) %></p>
<p>limits: <%= HtmlUtils.htmlEscape(String.valueOf(limits)) %></p>
<p>data: <code><%= HtmlUtils.htmlEscape(data) %></code></p>
<p><a href="data">JSON view</a> | <a href="go">redirect to this page</a> | <a href="static/hello.txt">static file</a></p>
</body>
</html>
