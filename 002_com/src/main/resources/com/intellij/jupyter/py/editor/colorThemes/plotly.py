def __jb_set_theme_plotly(is_dark):
    import plotly.io as pio
    pio.templates.default = "plotly_dark" if is_dark else "plotly"
