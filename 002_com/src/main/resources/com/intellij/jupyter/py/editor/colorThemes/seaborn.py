def __jb_set_theme_seaborn(is_dark):
    import matplotlib.pyplot as plt
    import seaborn as sns
    if is_dark:
        sns.set_theme(style="darkgrid")
        plt.style.use("dark_background")
    else:
        plt.style.use("default")
        sns.set_theme(style="whitegrid")
