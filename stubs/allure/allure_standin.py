"""Stand-in for the allure-pytest plug-in: adds --alluredir to pytest and writes one JSON result
per test (its name and outcome) into that folder. Load it with
PYTHONPATH=.../stubs/allure PYTEST_PLUGINS=allure_standin."""
import json
import os
import uuid

_report_dir = None


def pytest_addoption(parser):
    parser.getgroup("reporting").addoption(
        "--alluredir", dest="allure_report_dir", metavar="DIR", default=None,
        help="write a JSON result for each test into DIR")


def pytest_configure(config):
    global _report_dir
    _report_dir = config.option.allure_report_dir
    if _report_dir:
        os.makedirs(_report_dir, exist_ok=True)


def pytest_runtest_logreport(report):
    # A test's result is its call, or its setup when that did not pass and so no call ran.
    if _report_dir and (report.when == "call" or (report.when == "setup" and not report.passed)):
        result = {"name": report.nodeid, "status": report.outcome}
        with open(os.path.join(_report_dir, "%s-result.json" % uuid.uuid4()), "w") as result_file:
            json.dump(result, result_file)
