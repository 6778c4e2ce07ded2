<%@ include file="nojspHighcarts.jsp" %>
