[@ww.textarea name="tmanPyPreparation" label="Preparation" rows="4"/]
[@ww.textfield name="tmanPyJunitXml" label="JUnit XML Report" required='true'/]
[@ww.textfield name="tmanPyAllureDir" label="Allure Results Folder" required='true'/]
[@ww.textfield name="tmanPyTestPath" label="Test Path" required='true'/]
