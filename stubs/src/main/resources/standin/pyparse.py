# Stand-in for the host's Python parser: prints the syntax tree of stdin, one node a line:
# id, parent id, kind, start offset, end offset (characters), hex of the name or string value.
import ast, sys

text = sys.stdin.read()
lines = text.splitlines(True)
starts = [0]
for line in lines:
    starts.append(starts[-1] + len(line))


def offset(lineno, col):
    line = lines[lineno - 1] if lineno - 1 < len(lines) else ""
    return starts[lineno - 1] + len(line.encode()[:col].decode(errors="replace"))


out = []


def emit(parent, kind, start, end, value=""):
    out.append("%d\t%d\t%s\t%d\t%d\t%s" % (len(out) + 1, parent, kind, start, end, value.encode().hex()))
    return len(out)


def span(node):
    return offset(node.lineno, node.col_offset), offset(node.end_lineno, node.end_col_offset)


def kind_and_value(node):
    store = isinstance(getattr(node, "ctx", None), (ast.Store, ast.Del))
    if isinstance(node, ast.Name):
        return ("Target" if store else "Reference"), node.id
    if isinstance(node, ast.Attribute):
        return ("Target" if store else "Reference"), node.attr
    if isinstance(node, (ast.ClassDef, ast.FunctionDef, ast.AsyncFunctionDef)):
        return type(node).__name__, node.name
    if isinstance(node, ast.Constant) and isinstance(node.value, str):
        return "String", node.value
    if isinstance(node, ast.ImportFrom):
        return "ImportFrom", "." * node.level + (node.module or "")
    if isinstance(node, ast.keyword):
        return "Keyword", node.arg or ""
    return type(node).__name__, ""


def visit(node, parent):
    if isinstance(node, ast.alias):
        emit(parent, "Alias", 0, 0, node.name + " " + (node.asname or ""))
        return
    if not hasattr(node, "lineno") or getattr(node, "end_lineno", None) is None:
        for child in ast.iter_child_nodes(node):
            visit(child, parent)
        return
    kind, value = kind_and_value(node)
    start, end = span(node)
    me = emit(parent, kind, start, end, value)
    if isinstance(node, ast.Dict):
        for key, val in zip(node.keys, node.values):
            if key is None:
                visit(val, me)
                continue
            pair = emit(me, "KeyValue", span(key)[0], span(val)[1])
            visit(key, pair)
            visit(val, pair)
        return
    if isinstance(node, (ast.ClassDef, ast.FunctionDef, ast.AsyncFunctionDef)):
        for d in node.decorator_list:
            visit(d, me)
    for field, child in ast.iter_fields(node):
        if field == "decorator_list":
            continue
        for c in (child if isinstance(child, list) else [child]):
            if isinstance(c, ast.AST):
                visit(c, me)


try:
    tree = ast.parse(text)
    for stmt in tree.body:
        visit(stmt, 0)
except (SyntaxError, ValueError):
    pass
print("\n".join(out))
