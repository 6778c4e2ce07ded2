## 按字节计长度：非 ASCII 字符计 bytelen 字节（表单项的 maxLength 按此校验）
window.jesByteLength = function (v) {
	var s = v == null ? '' : String(v), n = 0;
	for (var i = 0; i < s.length; i++) {
		n += s.charCodeAt(i) > 127 ? $bytelen : 1;
	}
	return n;
};
