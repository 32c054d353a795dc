package fi.weldevel.aaltospace.api
