SELECT name, pathtobinary, upper(ifnull(state, 'stopped')) AS state, status FROM services ORDER BY name
