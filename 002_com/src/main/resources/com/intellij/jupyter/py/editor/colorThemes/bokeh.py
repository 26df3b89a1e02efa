def __jb_set_theme_bokeh(is_dark):
    from bokeh.io import curdoc
    curdoc().theme = "dark_minimal" if is_dark else "caliber"
