[@ww.textfield name="tmanBuildVersion" label="Build Version"/]
