## 表格列：renderer 为 代码 -> 名称（多选时以 delimiter 分隔），editorJs 为编辑器
{text: '$text', dataIndex: '$dataIndex'#if($flex), flex: $flex#{else}, width: 130#end#if($align), align: '$align'#end#if($hidden), hidden: true#end#if($editorJs), editor: $editorJs#end,
	renderer: (function (map, sep) {
		return function (v) {
			var s = v == null ? '' : String(v);
			if (map) {
				s = (sep ? s.split(sep) : [s]).map(function (x) { return map[x] == null ? x : map[x]; }).join(sep);
			}
			return Ext.htmlEncode(s);
		};
	})(#if($renderer)$renderer#{else}null#end, '$!delimiter')}
